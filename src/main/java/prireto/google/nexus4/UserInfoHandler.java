/*
 * Base for handlers that cache one kind of user data in a holder saved to its own file, refresh it
 * when stale and report changes. The constructor calls initData for defaults, then loadData
 * replaces them from disk. syncData asks isSynced and, when the data is stale, passes the subclass
 * fetch result to saveNewData, which stamps the time, saves and notifies on change.
 * ModifiedInputStream lets files written under older class names load.
 */
package prireto.google.nexus4;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.HashMap;

import org.acra.ErrorReporter;

public abstract class UserInfoHandler<T extends UserInfoHolder<D>, D> {
	public interface OnDataChangedListener {

		public void onDataChange(UserInfoHandler<?, ?> userInfo);
	}

	protected Context context = null;

	protected T serializedData = null;

	private OnDataChangedListener onDataChangedListener = null;

	public UserInfoHandler() {
		this(null, null);
	}

	public UserInfoHandler(Context context) {
		this(context, null);
	}

	/**
	 * initData runs inside this constructor, before subclass field initializers run, so it must
	 * set serializedData without relying on subclass fields.
	 */
	public UserInfoHandler(Context context, OnDataChangedListener listener) {
		this.context = context;
		onDataChangedListener = listener;
		initData();
		loadData();
	}

	protected abstract void initData();

	public HashMap<String, Object> getDataMap() {
		return serializedData.getInfoMap();
	}

	

	protected void fetchOlderValue() {
		serializedData.fetchedOlderValue = true;
		saveData();
	}

	/**
	 * The first call on a record marks fetchedOlderValue and saves it, even when no fetch follows.
	 */
	public void syncData() {
		if (!serializedData.fetchedOlderValue) {
			fetchOlderValue();
		}

		if (!isSynced()) {
			D newData = fetch();
			if (newData != null) {
				saveNewData(newData);
			}
		}
	}

	/**
	 * Data is stale when it was never stamped or is older than invalidTime ms; for example, with a
	 * one-hour invalidTime, data stamped 61 minutes ago is fetched again.
	 */
	public boolean isSynced() {
		if (serializedData.timeStampLastSynced == 0
				|| (new Date().getTime() - serializedData.timeStampLastSynced) > invalidTime()) {
			return false;
		}
		return true;
	}

	abstract public int getUniqueKey();

	abstract public D getData();

	/**
	 * The timestamp is renewed even for equal data, but the listener fires only when the previous
	 * data was null or differs by equals; it runs while this holds the singleton's lock.
	 */
	public void saveNewData(D newData) {
		synchronized (UserData.getInstance()) {
			D lastData = serializedData.userData;
			serializedData.userData = newData;
			serializedData.timeStampLastSynced = new Date().getTime();

			saveData();

			if (lastData == null
					|| (lastData != null && serializedData == null)
					|| !lastData.equals(serializedData.userData)) {
				if (onDataChangedListener != null) {
					onDataChangedListener.onDataChange(this);
				}
			}
		}
	}

	public void setParameters(Context context,
			OnDataChangedListener listener) {
		onDataChangedListener = listener;
		this.context = context;
	}

	/**
	 * The file name is the files directory path followed directly by Localization, the unique key
	 * and .dat, such as Localization5.dat for Device; write errors are ignored.
	 */
	protected void saveData() {
		synchronized (UserData.getInstance()) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(
						context.getFilesDir() + "Localization"
								+ getUniqueKey() + ".dat");
				ObjectOutputStream out = new ObjectOutputStream(fos);
				out.writeObject(serializedData);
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
	}

	/**
	 * Any failure, including a missing file or an absent context, leaves the initData defaults in
	 * place.
	 */
	protected void loadData() {
		synchronized (UserData.getInstance()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(context.getFilesDir()
						+ "Localization" + getUniqueKey() + ".dat");
				ModifiedInputStream in = new ModifiedInputStream(fis);
				serializedData = (T) in.readObject();
				in.close();
			} catch (Exception e) {

			} finally {
				try {
					if (fis != null) fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	abstract public double invalidTime();

	abstract protected D fetch();
	
	public class ModifiedInputStream extends ObjectInputStream {

		public ModifiedInputStream(InputStream in) throws IOException {
			super(in);
		}

		/**
		 * After renaming old classes, this uses the local descriptor when the serialVersionUIDs
		 * match. On a mismatch it uses the local descriptor only for class names containing
		 * UserInfoHolder, and otherwise keeps the stream's. A class that cannot be found is
		 * reported silently, and the stream's descriptor is returned.
		 */
		@Override
		protected java.io.ObjectStreamClass readClassDescriptor()
				throws IOException, ClassNotFoundException {


			ObjectStreamClass resultClassDescriptor = super
					.readClassDescriptor();

			String className = resultClassDescriptor.getName();

			className = supportOlderVersionsClassName(className);

			Class localClass;

			try {
				localClass = Class.forName(className);
			} catch (ClassNotFoundException e) {

				ErrorReporter.getInstance().putCustomData(
						"Class name before we changed it:",
						resultClassDescriptor.getName());
				ErrorReporter.getInstance().putCustomData("Class Name:",
						className);
				ErrorReporter.getInstance().handleSilentException(e);
				return resultClassDescriptor;
			}

			ObjectStreamClass localClassDescriptor = ObjectStreamClass
					.lookup(localClass);
			if (localClassDescriptor != null) {

				final long localSUID = localClassDescriptor
						.getSerialVersionUID();
				final long streamSUID = resultClassDescriptor
						.getSerialVersionUID();

				if (streamSUID != localSUID) {// Check for
					// serialVersionUID
					// mismatch.
					if (localClass.getName().contains("UserInfoHolder")) {
						resultClassDescriptor = localClassDescriptor;
					}
				} else {

					resultClassDescriptor = localClassDescriptor;
				}
			}

			return resultClassDescriptor;
		}

		// Maps the top-level info class names of older versions to the current nested classes
		private String supportOlderVersionsClassName(String className) {
			// For example, prireto.google.nexus4.UserDeviceInfo becomes
			// prireto.google.nexus4.UserDeviceData$UserDeviceInfo. Current names contain
			// $UserDeviceInfo rather than .UserDeviceInfo, so they pass through unchanged.
			if (className.contains(".UserStatsInfo")
					|| className.contains(".UserLocaleInfo")
					|| className.contains(".UserDeviceInfo")
					|| className.contains(".UserC2DMInfo")
					|| className.contains(".UserAppVersionInfo")
					|| className.contains(".UserAppsPreferencesInfo")) {

				int dotIndex = className.lastIndexOf(".");
				String classShortName = className.substring(dotIndex + 1,
						className.lastIndexOf("Info"));
				className = className.substring(0, dotIndex + 1)
						+ classShortName + "Data$" + classShortName + "Info";

			}
			return className;

		}
	}

}
