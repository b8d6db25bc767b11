/*
 * Works out the user's two-letter country code and caches it in a serializable holder. The SIM
 * card's country is used when it is non-empty. Otherwise the public IP address is fetched over
 * HTTP and looked up in an IP-to-country database, which is bundled as a raw resource and copied
 * into the cache directory. IP lookups run at most once per seven days, gated by a timestamp that
 * is persisted with the code. getData and isInLocale read the stored value.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import net.firefang.ip2c.Country;
import net.firefang.ip2c.IP2Country;

public class UserLocaleData extends UserInfoHandler<UserLocaleData.UserLocaleInfo, String> {
	/**
	 * wObject and rObject must keep the same field order: double, object, long, boolean.
	 * lastIpRequest is transient, so default serialization skips it, but these two methods carry
	 * it explicitly.
	 */
	public static class UserLocaleInfo extends UserInfoHolder<String>
	{
		private static final long serialVersionUID = 1L;
		public static final transient String LOCALE_FLAG = "locale";
		/**
		 * Wall-clock milliseconds of the last IP lookup attempt. At 0, the first call always
		 * passes the seven-day check.
		 */
		private transient long lastIpRequest = 0;
		@Override
		protected void wObject(ObjectOutputStream oos) throws IOException{
			oos.writeDouble(timeStampLastSynced);
			oos.writeObject(userData);
			oos.writeLong(lastIpRequest);
			oos.writeBoolean(fetchedOlderValue);
		}

		@Override
		protected void rObject(ObjectInputStream oin) throws IOException, ClassNotFoundException{
			timeStampLastSynced = oin.readDouble();
			userData = (String)oin.readObject();
			lastIpRequest = oin.readLong();
			fetchedOlderValue = oin.readBoolean();
		}

		@Override
		public void initData() {
			userData = new String();
		}

		@Override
		public HashMap<String, Object> getInfoMap() {
			HashMap<String, Object> tempData = new HashMap<String, Object>();
			tempData.put(LOCALE_FLAG, userData);
			return tempData;
		}
	}
	public UserLocaleData() {
	}

	public UserLocaleData(Context ctx) {
		super(ctx);
	}

	public UserLocaleData(Context ctx, OnDataChangedListener onDataChanged) {
		super(ctx, onDataChanged);
	}
	
	@Override
	protected void fetchOlderValue(){ 
		// Seeds userData from the "UserLocale" setting before deferring to the superclass.
		String oldLocale = new Settings("UserLocale").ReadSettings(this.context);
		serializedData.userData = oldLocale;
		super.fetchOlderValue();
	}

	@Override
	public double invalidTime() {
		// 1 week
		return 7 * 24 * 60 * 60 * 1000;
	}
	
	protected String getLocaleFromSimCard() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimCountryIso();
	}

	@Override
	protected String fetch() {
		try{
			// A non-empty SIM country wins outright. A null SIM value throws on length(), and the
			// catch below turns that into null.
			String localeFromSimCard = getLocaleFromSimCard();
			if(localeFromSimCard.length() > 0)
				return localeFromSimCard;
			String ip = getLocalIpAddress();
			// Null here means either that the weekly throttle blocked the request or that both
			// sources failed.
			if(ip == null)
				return null;
			int caching = 0;
			String path = createCacheFile(context, R.raw.ip_to_country,"ipdatabase");
			if(path != null)
			{
				IP2Country ip2c = new IP2Country(path, caching);
				Country c = ip2c.getCountry(ip);
				if(c != null)
				{
					// A "zz" code yields an empty string, which stays distinct from the null
					// returned on failure.
					if(c.get2cStr().equalsIgnoreCase("zz"))
						return "";
					// Locale.US keeps lowercasing independent of the device locale, for example
					// the Turkish dotted and dotless i.
					return c.get2cStr().toLowerCase(Locale.US);
				}
			}
		}catch(Exception e){}
		// Reached when any step throws or the database yields no country.
		return null;
	}

	@Override
	public int getUniqueKey() {
		return UserData.Locale;
	}
	
	public boolean isInLocale(String[] locale)
	{
		// Matching is case-insensitive, and empty entries are skipped. For example, {"", "US"}
		// against a stored "us" returns true, while a stored "" never matches.
		for(int i=0; i< locale.length; i++)
		{
			if(!locale[i].equals("") && locale[i].equalsIgnoreCase(serializedData.userData))
				return true;
		}
		return false;
	}
	
	/**
	 * The raw resource is copied only when the file does not exist yet; an existing file is
	 * returned without checking its contents. Returns null on any exception, after deleting the
	 * file so that a partial copy is made again at the next call.
	 */
	private String createCacheFile(Context ctx, int resId, String name)
	{
		File f = new File(ctx.getCacheDir(), name);
		InputStream is = null;
		FileOutputStream out = null;
		
		try {
			// createNewFile returns false for an existing file, so the copy runs only on the call
			// that creates it.
			if(f.createNewFile())
			{
				is = ctx.getResources().openRawResource(resId);
				out = new FileOutputStream(f);
				int size = 512*1024;
				byte[] buf = new byte[size];
				int read;
				while((read = is.read(buf,0,size)) != -1)
				{
					out.write(buf, 0, read);
				}
				out.close();
				is.close();
			}
			return f.getPath();
		} catch (Exception e) {
			f.delete();
			return null;
		} finally {
			try {
				if (out != null) out.close();
				if (is != null) is.close();
			} catch (IOException e) {
			}
		}
	}
	
	
	@Override
	public String getData() {
		return new String(serializedData.userData);
	}
	
	
	protected String getLocalIpAddress() {
		long timeNow = (new Date()).getTime();
		// The timestamp is set before the requests, so a failed lookup still blocks retries for
		// seven days.
		if((timeNow - serializedData.lastIpRequest) > (7 * DateUtils.DAY_IN_MILLIS))
		{
			serializedData.lastIpRequest = timeNow;
			String ip = getIPFromURL("http://api.externalip.net/ip/");
			// The second source is queried only when the first returns null.
			if(ip == null)
				ip = getIPFromURL("http://automation.whatismyip.com/n09230945.asp");
			if(ip != null)
				return ip;
		}
		return null;
	}

	private String getIPFromURL(String url)
	{
		String ip = null;
		BufferedReader in = null;
		try  {
			URL whatismyip = new URL(url);
			URLConnection connection = whatismyip.openConnection();
			connection.addRequestProperty("Protocol", "Http/1.1");
			connection.addRequestProperty("Connection", "keep-alive");
			connection.addRequestProperty("Keep-Alive", "1000");
			connection.addRequestProperty("User-Agent", "Web-Agent");  
			// Bounds each read at 1000 ms.
			connection.setReadTimeout(1000);

			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Only the first response line is taken, untrimmed. Any exception leaves ip null.
			ip = in.readLine();
			in.close();

		} catch (Exception e) {
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		return ip;
	}
	
	@Override
	protected void initData(){
		// Replaces the holder with a fresh one whose userData is an empty string.
		serializedData = new UserLocaleInfo();
		serializedData.initData();
	}
}
