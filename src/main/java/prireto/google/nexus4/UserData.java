/*
 * Runs a singleton that queues changed user data and uploads it with backoff. Handlers built in
 * getUserData report changes to onDataChangedListener. That listener stores a text snapshot per
 * data kind in serverQueue, saves the queue file and sets an alarm at the base delay.
 * syncWithServer builds a query from the handlers' current data maps and sends it on a background
 * thread. On OK, serverHasSynced drops the entries that are unchanged since sending; otherwise
 * retry lengthens the delay.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.util.SparseArray;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserData {

	/**
	 * These keys match each handler's getUniqueKey and its file name.
	 */
	public static final int Locale = 0;
	public static final int AppsPreferences = 1;
	public static final int C2DM = 2;
	public static final int AppVersion = 3;
	public static final int Stats = 4;
	public static final int Device = 5;
	public static final int AppConversion = 6;

	protected static final String BASE_PRIRETO_C2DM = "http://feeds.example:8086/client.php?api=YOUR_API_KEY";

	protected static UserData instance = null;


	/**
	 * Each failed attempt multiplies the current delay by 5: 2000, 10000, 50000, 250000, 1.25M,
	 * 6.25M, 31.25M, then 156.25M, which is past DAY, so syncWithServer stops sending after about
	 * seven failures in a row. Past DAY the delay grows no further, so it cannot overflow.
	 */
	protected static final int serverDelayMultiplayer = 5;

	/**
	 * Base delay in ms; queue changes and partly confirmed syncs reset serverCurrentDelay to it.
	 */
	protected int serverDelay = 2 * 1000;

	public interface OnDataUpdated {
		public void dataUpdated(int unique_key);
	}

	public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {

		private static final long serialVersionUID = 1L;

		
		
		/**
		 * The stream holds just the int count, then key and value pairs in ascending key order;
		 * readObject must read them back in this same order.
		 */
		private void writeObject(java.io.ObjectOutputStream out) throws IOException {
			out.writeInt(size());
			for (int i = 0; i < size(); i++) {
				out.writeInt(keyAt(i));
				out.writeObject(valueAt(i));
			}			
		}

		private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				put(in.readInt(),(E)in.readObject()); 
			}			
		}
	}



	protected Context context;
	protected UpdateServerAlarm updateAlarm;
	/**
	 * Maps a data kind key to a text snapshot from dataToString; an entry stays until a sync
	 * confirms that same snapshot or removeServerQueue drops it.
	 */
	protected SerializableSparseArray<String> serverQueue = null;
	protected ArrayList<OnDataUpdated> listenersActivities;
	protected int serverCurrentDelay = serverDelay;
	protected static final int MIN = 1000 * 60;
	protected static final int SEC = 1000;
	protected static final int HOUR = 1000 * 60 * 60;
	protected static final int DAY = 1000 * 60 * 60 * 24;
	protected static final long WEEK = 1000 * 60 * 60 * 24 * 7;
	protected static final long YEAR = 1000L * 60 * 60 * 24 * 7 * 52;



	protected UserInfoHandler.OnDataChangedListener onDataChangedListener = new UserInfoHandler.OnDataChangedListener()
	{
		@Override
		public void onDataChange(UserInfoHandler<?, ?> userInfo) 
		{
			// put replaces any pending snapshot, so there is at most one entry per data kind.
			serverQueue.put(userInfo.getUniqueKey(), dataToString(userInfo));

			saveServerQueue();
			// A new change restarts backoff from the base delay.
			serverCurrentDelay = serverDelay;
			updateAlarm.setUpdateAlarm(context, serverCurrentDelay);

			for (OnDataUpdated listener : listenersActivities) {
				if (listener != null) {

					// Listener exceptions are swallowed so the remaining listeners still get
					// notified.
					try {
						listener.dataUpdated(userInfo.getUniqueKey());
					} catch (Exception e) {

					}
				}

			}
		}
	};




	protected UserData() {

	}

	/**
	 * The first call creates and initializes the instance with this context; later calls ignore
	 * the argument.
	 */
	public static UserData getInstance(Context context) {
		if (instance == null) {
			instance = new UserData();
			instance.initialize(context);
		}
		return instance;
	}

	public static UserData getInstance() {
		return getInstance(Prireto.getContext());
	}

	protected void initialize(Context context) {
		updateAlarm = new UpdateServerAlarm();
		listenersActivities = new ArrayList<OnDataUpdated>();
		this.context = context;
		serverQueue = loadServerQueue();
	}

	
	
	/**
	 * Builds a new handler on every call, and the handler loads its own file; with updateData it
	 * also fetches when its data is stale. AppConversion gets no change listener, so its changes
	 * never reach the queue.
	 */
	public UserInfoHandler<?, ?> getUserData(int key, boolean updateData) {
		UserInfoHandler<?, ?> toReturn = null;

		switch (key) {
		case Locale:
			toReturn = new UserLocaleData(context, onDataChangedListener);
			break;
		case AppsPreferences:
			toReturn = new UserAppsPreferencesData(context, onDataChangedListener);
			break;
		case C2DM:
			toReturn = new UserC2DMData(context, onDataChangedListener);
			break;
		case AppVersion:
			toReturn = new UserAppVersionData(context, onDataChangedListener);
			break;
		case Stats:
			toReturn = new UserStatsData(context,SafeGoogleAnalyticsTracker.getInstance(context), onDataChangedListener);
			break;
		case Device:
			toReturn = new UserDeviceData(context, onDataChangedListener);
			break;
		case AppConversion:
			toReturn =  new UserAppConversionData(context, null);
			break;
		default:
			break;
		}

		if (updateData) {
			toReturn.syncData();
		}

		return toReturn;
	}

	public UserInfoHandler<?, ?> getUserData(int key) {
		return getUserData(key, true);
	}

	protected Boolean userHaveUniqeID() {
		UserC2DMData userC2DMData = (UserC2DMData) getUserData(C2DM);

		return userC2DMData.hasValidRegistrationID();


	}

	/**
	 * Sends only when the C2DM data is synced, the query builds, a unique ID exists, the stored
	 * queue is nonempty and the delay is below DAY. The first two failures call retry, which grows
	 * the delay; the last three return without rescheduling.
	 */
	protected void syncWithServer(final serverCom scom) {

		synchronized (instance) {
			UserC2DMData userC2DMData = (UserC2DMData) getUserData(C2DM);
			if (!userC2DMData.isSynced()) {
				retry();
				return;
			}


			// serverHasSynced compares against this snapshot, so entries changed during the
			// request stay queued.
			final SerializableSparseArray<String> oldServerQueue = loadServerQueue();
			String toSend = getServerQueueString();
			if(toSend==null)
			{
				retry();
				return;
			}
			// toSend begins with '&', which extends the base URL's query.
			final String url = BASE_PRIRETO_C2DM + toSend;


			if (!userHaveUniqeID() || oldServerQueue.size() <= 0 || serverCurrentDelay >= DAY) {
				return;
			}

			sendDataToTheServer(url, scom, oldServerQueue);

			// Schedule the next attempt, at least an hour from now
			int newDelay = HOUR;
			// For example, a delay of 2000 schedules an hour; a delay of 6,250,000 (about 1.7
			// hours) is kept as it is.
			if (serverCurrentDelay > HOUR) {
				newDelay = serverCurrentDelay;
			}
			retry(newDelay);
		}
	}



	protected void sendDataToTheServer(final String url,
			final serverCom scom, 
			final SerializableSparseArray<String> oldServerQueue) {
		// The request runs on its own thread, so this method returns at once; the reply decides
		// between serverHasSynced and retry.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (getServerResponse(url,scom).equalsIgnoreCase("OK")) {
						serverHasSynced(oldServerQueue);
						return;
					} 

					retry();
				} catch (IOException e) {
					retry();

				}

			}
		}).start();
	}

	protected String getServerResponse(String url, serverCom scom) throws IOException {
		return scom.getAns(url, "", "");
	}

	/**
	 * retry(int) only schedules the alarm; the delay grows only here, until it passes DAY.
	 */
	protected synchronized void retry() {
		if (serverCurrentDelay < DAY) serverCurrentDelay *= serverDelayMultiplayer;
		retry(serverCurrentDelay);
	}

	protected void retry(int timeToRetry) {
		updateAlarm.setUpdateAlarm(context, timeToRetry);
	}

	/**
	 * Reloads the stored queue and removes each sent key whose snapshot is still the one that was
	 * sent. An empty queue cancels the alarm; otherwise the delay resets to the base and the alarm
	 * is set again.
	 */
	public void serverHasSynced(SerializableSparseArray<String> oldServerQueue) {
		synchronized (instance) {
			serverQueue = loadServerQueue();

			int size = oldServerQueue.size();
			for (int i = 0; i < size; i++) {
				int key = oldServerQueue.keyAt(i);
				String oldValue = oldServerQueue.valueAt(i);

				String newValue = serverQueue.get(key);
				if (newValue != null && newValue.equals(oldValue)) {

					// C2DM's handler is told that its data reached the server.
					if (key == C2DM) {
						((UserC2DMData) getUserData(C2DM)).notifyServerHasSynced();

					}

					serverQueue.remove(key);
				}
			}

			saveServerQueue();

			if (serverQueue.size() == 0) {
				updateAlarm.CancelUpdateAlarm(context);

			} else {
				serverCurrentDelay = serverDelay;
				updateAlarm.setUpdateAlarm(context, serverCurrentDelay);
			}
			

		}

	}

	public void fetchAllData()
	{
		getUserData(Locale).fetch();
		getUserData(AppsPreferences).fetch();
		getUserData(C2DM).fetch();
		getUserData(AppVersion).fetch();
		getUserData(Stats).fetch();
		getUserData(Device).fetch();
		getUserData(AppConversion).fetch();
		
	}
	
	
	/**
	 * Rereads the queue file; a key counts as synced when it has no pending entry.
	 */
	public boolean isSynced(int key) {
		this.serverQueue = loadServerQueue();
		
		int length = serverQueue.size();
		for (int i = 0; i < length; i++) {
			if (serverQueue.keyAt(i) == key) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Changes only the in-memory queue; the file keeps the entry until saveServerQueue next runs.
	 */
	public void removeServerQueue(int key) {
		int index  = serverQueue.indexOfKey(key);
		if (index > - 1) {
			serverQueue.removeAt(index);
		}
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public SerializableSparseArray<String> getServerQueueObject() {
		return this.serverQueue;
	}
	
	/**
	 * Merges six handlers' data maps, with later maps winning on equal keys, and URL-encodes each
	 * value as UTF-8. For example, {gen_nid=535203} gives &gen_nid=535203. Pair order follows
	 * HashMap iteration, and any exception yields null.
	 */
	public String getServerQueueString()
	{
		String toServerData = "";
		HashMap<String, Object> combainMap = new HashMap<String, Object>();
		try{
			combainMap.putAll(getUserData(Device).getDataMap());
			combainMap.putAll(getUserData(C2DM).getDataMap());
			combainMap.putAll(getUserData(Locale).getDataMap());
			combainMap.putAll(getUserData(AppsPreferences).getDataMap());
			combainMap.putAll(getUserData(AppVersion).getDataMap());
			// Stats is read without syncing, so building the query never fetches it.
			combainMap.putAll(getUserData(Stats,false).getDataMap());

			for(Map.Entry<String, Object> entry : combainMap.entrySet()) 
			{
				toServerData+="&" + entry.getKey() + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8");
			}
		}catch(Exception e)
		{
			return null;
		}
		return toServerData;
	}

	/**
	 * Gives key-value; for each entry, so {a=1} becomes a-1;, and gives the text null for a null
	 * map. The text only detects changes; uploads use getServerQueueString.
	 */
	protected String dataToString(
			UserInfoHandler<?, ?> userInfo) 
	{
		HashMap<String,Object> infoMap = userInfo.getDataMap();
		String toServerData = new String();

		if (infoMap == null) {
			toServerData += "null";

		} else {
			for(Map.Entry<String, Object> entry : infoMap.entrySet()) 
			{
				toServerData +=entry.getKey()+"-"+entry.getValue()+";";
			}
		}
		return toServerData;
	}

	/**
	 * Null and duplicate listeners are ignored, so each listener is notified once per change.
	 */
	public void addDataListener(OnDataUpdated listener) {
		if (listener == null || listenersActivities.contains(listener)) {
			return;
		}

		listenersActivities.add(listener);
	}

	public void removeDataListener(OnDataUpdated listener) {
		if (listener == null || !listenersActivities.contains(listener)) {
			return;
		}

		listenersActivities.remove(listener);
	}

	/**
	 * A delay of -1 keeps the current backoff; any other value replaces it. For example, 0 lets a
	 * sync through even after the delay has passed DAY.
	 */
	public synchronized void syncNow(int delay, serverCom scom) {
		if (delay != -1) {
			serverCurrentDelay = delay;
		}

		syncWithServer(scom);
	}

	/**
	 * The path is the files directory path with ServerQueue.dat appended directly; any read
	 * failure yields an empty queue.
	 */
	protected synchronized SerializableSparseArray<String> loadServerQueue() {
		SerializableSparseArray<String> array;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(context.getFilesDir()
					+ "ServerQueue.dat");
			ObjectInputStream in = new ObjectInputStream(fis);
			array = (SerializableSparseArray<String>) in.readObject();
			in.close();
		} catch (Exception e) {
			array = new SerializableSparseArray<String>();
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}

		return array;
	}

	/**
	 * Writes to the same path that loadServerQueue reads; errors are ignored, so callers never
	 * learn of a failed write.
	 */
	protected synchronized void saveServerQueue() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(context.getFilesDir()
					+ "ServerQueue.dat");
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(serverQueue);
			out.flush();
			out.close();
		} catch (IOException e) {
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
		}
	}

	public void setServerDefualtDelay(int serverDelay) {
		this.serverDelay = serverDelay;
	}
}
