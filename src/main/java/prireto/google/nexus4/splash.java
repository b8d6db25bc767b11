/*
 * Runs the launch screen. On creation it records the screen size and orientation, starts a
 * background task that fetches the remote settings document, and schedules a loading dialog to
 * appear after a delay. setOnline parses that XML-like text with configValue and raw substring
 * lookups, and stores the results in static fields and shared preferences that other screens read;
 * it may also load the first feed items. When the task ends, the screen either toasts a connection
 * error and finishes, or forwards to Drip and finishes. Static helpers build the rating dialog,
 * map a notification preference to a level string, and check connectivity.
 */
package prireto.google.nexus4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.io.IOException;
import java.sql.Time;

public class splash extends Activity {
	public static Bitmap bMap;
	public static BitmapDrawable sMap;
	/**
	 * Cache lifetime in milliseconds. setOnline overwrites it with CACHE_TTL minutes converted to
	 * milliseconds, or with 750000 (12.5 minutes) when that tag is empty or absent.
	 */
	public static long EXPIRATION_TIME = 10000000;

	public static final int KeepLastThumbnailsInCache = 200;
	public static final boolean retrievedDeviceConfig = false;
	public static final boolean sourceOfDeviceConfig = false;
	public static final boolean noAnimation = false;

	/**
	 * onPostExecute reads this; a null value there sends the screen down the error path.
	 */
	public static String lead_feed;
	public static int orientation;
	public static Resources resources;
	/**
	 * First holds the config URL from resources, then the fetched settings text, or the "No RSS
	 * feed..." sentinel when the text lacked LATEST_FEED_ITEMS.
	 */
	public static String online_config;
	public static String pop_feed_item;
	public static String popupText;
	public static String wallPostTitle;
	public static String wallPostDescription;

	/**
	 * Always portrait-oriented: in landscape onCreate swaps the display's width and height before
	 * storing them.
	 */
	public static int scrW;
	public static int scrH;
	public static boolean is_admob = false;
	public static boolean from_sync = false;
	public static boolean no_banner_atall = false;
	public static final String DEVICE_CAHNGE_FLAG = "DeviceChange";
	public static boolean firstRun = false;
	public static boolean isUpgrade = false;
	public static boolean use_caching_proxy = false;
	public static Integer articlesViewed = 0;
	/**
	 * Number of articles that raises the rate popup. It defaults to 3 and is replaced from
	 * RATE_POPUP_ARTICLES; createRateDialog quotes it in its analytics label.
	 */
	public static int rateAppThreshold = 3;
	public static Integer rateFilesLoaded = 0;
	/**
	 * Result codes returned by setOnline.
	 */
	public static final int ALLRIGHT = 2;
	public static final int INTERNET_CONNECTIVITY_PROBLEM = 1;
	public static final int rateAppDialog = 0;
	/**
	 * Stays null until a rate dialog button is clicked; then it is 1 for Rate or 2 for Feedback.
	 */
	public static Integer rateAction = null;

	
	public static boolean doneAndroidShare = false; //Flag to know if the user used an Android share
	
	/**
	 * Seconds before the loading dialog appears; startLoadingDialog multiplies this by 1000,
	 * giving 6000 ms.
	 */
	public static final int SPLASH_DELAY = 6;

	public serverCom scom;
	public ImageView splash_2;
	

	/**
	 * Creates the tracker singleton with the application context and applies the settings XML
	 * defaults without overwriting values the user already has. When doExitTimeRecord is set, it
	 * also stamps Drip.t with the current time.
	 */
	public static void setEnvironment(Context c, boolean doExitTimeRecord, Context appContext) {
		SafeGoogleAnalyticsTracker.getInstance(appContext);
		PreferenceManager.setDefaultValues(c, R.xml.settings_menu, false);
		if (doExitTimeRecord) Drip.t = new Time(System.currentTimeMillis()); //record the current time
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    // SCREEN_ORIENTATION_SENSOR_PORTRAIT exists only from API 9, which is why the call is
	    // guarded.
	    if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
	    
	    setEnvironment(this, true, getApplicationContext());
	    
		// The task runs setOnline off the UI thread; its onPostExecute runs on the UI thread,
		// after onCreate has returned.
		startDownloadTask();
		
		resources=getResources();
		// Android requires requestWindowFeature to be called before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		orientation = getResources().getConfiguration().orientation;
		
		// Example: a landscape display of 800x480 gives scrW=480 and scrH=800, the same values the
		// device reports in portrait.
		switch(orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				scrW=display.getWidth();
				scrH=display.getHeight();
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				scrH=display.getWidth();
				scrW=display.getHeight();
				break;
			default:
				scrW=display.getWidth();
				scrH=display.getHeight();
		}
		
		// Created on the UI thread so the posted runnables run there; startLoadingDialog replaces
		// it again.
		handler = new Handler();		
		
		setContentView(R.layout.splash);

		startLoadingDialog();

	}
	
	protected void startLoadingDialog() {
		// Dismisses any earlier dialog before showing a new one, so the static field references at
		// most one live dialog.
		dialogRunner = new Runnable() {
			
			@Override
			public void run() {
				try {
					if (dialog != null) dialog.dismiss();
					dialog = ProgressDialog.show(splash.this, 
							"",
									"Loading. Please wait...",true);
				} catch (Exception e) {
					//This can produce the leak window exception. It is OK.
				}
			}
		};
		handler = new Handler();
		// onPostExecute removes this callback, so when setup finishes within 6 seconds the dialog
		// never appears.
		handler.postDelayed(dialogRunner, SPLASH_DELAY * 1000);
	}

	private Handler handler = new Handler();
	private Runnable dialogRunner = null;

	/**
	 * Static and shared with onPause and onDestroy, which both hide and dismiss it.
	 */
	public static ProgressDialog dialog;
    /**
     * The outcome is judged in onPostExecute from the static online_config and lead_feed, not from
     * the task's return value.
     */
    class DownloadTask extends AsyncTask <String, Void, Object> {

        @Override
        protected Void doInBackground(String... args) {
			// The returned values of these two calls are discarded.
			UserData.getInstance().getUserData(UserData.C2DM);
			UserData.getInstance().getUserData(UserData.Locale);

			UserStatsData userStats = ((UserStatsData)UserData.getInstance().getUserData(UserData.Stats));
    		userStats.updateLastActionTime();

    		scom = new serverCom();	

			// Loads items but does not replace the first page.
			int flag = setOnline(splash.this, scom, true, false);
			// On failure a message goes to configHandler, which toasts and finishes on the UI
			// thread.
			if(flag == INTERNET_CONNECTIVITY_PROBLEM)
				configHandler.sendMessage(handler.obtainMessage());
            return null;
        }

       @Override
       protected void onPostExecute(Object result) 
        {
    	   if (dialog != null)dialog.hide();
			if ((handler != null) && (dialogRunner != null)) handler.removeCallbacks(dialogRunner);

			// The null checks come first, so equalsIgnoreCase is never called on a null string;
			// either value being null or equal to the sentinel counts as a failed start.
			if ((online_config == null || lead_feed == null)||
					(online_config.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.")) || 
					(lead_feed.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again."))) {

	   			String errorMsg = "Can't connect to our servers. Please make sure you have Internet connection and try again.";
	        	// A last responding host containing that substring selects the server-side message
	        	// instead of the network message.
	        	if (scom != null && scom.getLastRespondingHostName().contains("prireto"))
	            	errorMsg = "We seem to be experiencing server issues, but we're on it! Please try again later, sorry for the inconvenience";
	            // configHandler has toasted already when setOnline reported the failure.
	            if (!isFinishing()) Toast.makeText(splash.this, errorMsg, Toast.LENGTH_LONG).show();
	            finish();
			}
			else {
				moveToDripClass();
			}
        }
    }

	/**
	 * SINGLE_TOP reuses a Drip already at the top of the stack. The DeviceChange boolean is
	 * forwarded only when the launch intent has extras, and it reads as false if those extras lack
	 * it.
	 */
	protected void moveToDripClass() {
		Intent dripperIntent = new Intent(getApplicationContext(), Drip.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (getIntent().getExtras() != null) dripperIntent.putExtra(DEVICE_CAHNGE_FLAG, getIntent().getExtras().getBoolean(DEVICE_CAHNGE_FLAG));
		startActivity(dripperIntent);
		finish();
	}
    
    // Shows a connection error and closes the splash screen.
    Handler configHandler = new Handler() {
 	   @Override
        public void handleMessage(Message msg) {
		   		String errorMsg = "Can't connect to our servers. Please make sure you have Internet connection and try again.";
		   		if (scom != null && scom.getLastRespondingHostName().contains("prireto"))
		            errorMsg = "We seem to be experiencing server issues, but we're on it! Please try again later, sorry for the inconvenience";
	           Toast.makeText(splash.this, errorMsg , Toast.LENGTH_LONG).show();
	           finish();        	
		   
        }
    };	
    
    /**
     * Fetches the config text through scom and caches it in the "Prireto" preferences only when it
     * contains </SETTINGS>. It then copies settings into statics and preferences, and returns
     * ALLRIGHT or INTERNET_CONNECTIVITY_PROBLEM. Because it is static, other contexts can call it
     * with their own loadItems and replaceFirstPage choices.
     */
    public static int setOnline(Context splashContext, serverCom scom, boolean loadItems, boolean replaceFirstPage) {
    	int result = ALLRIGHT;
		Resources res = splashContext.getResources();
		online_config = res.getString(R.string.config_url);
		downloadMan dm = new downloadMan();
		
		try{
			// An IOException from getAns is caught below and reported as a connectivity problem.
			online_config = scom.getAns(online_config, "", "");
			SharedPreferences configCache = splashContext.getSharedPreferences("Prireto", Context.MODE_PRIVATE);
			SharedPreferences.Editor configCacheEd = configCache.edit();
			
			
			// Only a response that passes this check replaces the cached copy, so the last good
			// config survives a bad fetch.
			if (!online_config.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.") && online_config.contains("</SETTINGS>")) {
				configCacheEd.putString("Prireto", online_config);
				configCacheEd.commit();
			}
			else {
	        	result = INTERNET_CONNECTIVITY_PROBLEM;
				return result;
			}
		} catch (IOException e1) {
			// no config to get
			e1.printStackTrace();
        	result = INTERNET_CONNECTIVITY_PROBLEM;
			return result;
		}
		
		// The presence of LATEST_FEED_ITEMS marks the text as usable; otherwise online_config
		// becomes the sentinel.
		if (!online_config.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.") && online_config.contains("<LATEST_FEED_ITEMS>")){
			try{// Checking whether the device is supported
				// If the check throws, the catch falls back to marking the device as supported.
				if(online_config.contains("<SUPPORTED>0</SUPPORTED>"))
					NoSupportActivity.setSupported(false, splashContext);
				else
					NoSupportActivity.setSupported(true, splashContext);
				
			} catch (Exception p) {
				NoSupportActivity.setSupported(true, splashContext);
			}
			
			// Getting the second splash from the config settings of our server
			String second_splash_img = configValue(online_config, "SECOND_SPLASH");
			
			// Any URL not ending in ".png" is saved as splash2.jpg.
			if (second_splash_img.length() > 0) {
				String splash_out_imagename = "splash2.jpg";
				if (second_splash_img.endsWith(".png")) {
					splash_out_imagename = "splash2.png";
				}						
				dm.DownloadFromUrl(second_splash_img, splash_out_imagename, splashContext);
				// DownloadFromUrl saves into the cache's thumbnails folder, so the image is read from there.
				String image_path = splashContext.getCacheDir() + "/thumbnails/" + splash_out_imagename;
				// Uses the static resources field set in onCreate.
				sMap = new BitmapDrawable(resources, image_path);
			}
			else {sMap = null;}
			
			// Getting the custom Time To Live(TTL) from the config settings of our server
			String str_cache_experation = configValue(online_config, "CACHE_TTL");
			if (str_cache_experation.length() > 0){
				// Example: CACHE_TTL 15 gives 60*1000*15 = 900000 ms. The tag must hold an
				// integer, because Integer.valueOf throws otherwise.
				EXPIRATION_TIME = 60 * 1000 * Integer.valueOf(str_cache_experation); //making the number of minutes - to millisecond 
			}
			else {
				EXPIRATION_TIME = 750000;
			}

			// Getting the banner to display on the top of the page from our server
			String banner_url = configValue(online_config, "BANNER_URL");
			// A banner URL takes precedence over AdMob. ADMOB_ENABLED "1" sets the publisher ID
			// and "0" sets no_banner_atall; any other value leaves bMap and the flags unchanged.
			if (banner_url.length() > 0){
				String out_imagename = "banner.jpg";
				if (banner_url.endsWith(".png")) {
					out_imagename = "banner.png";
				}						
				dm.DownloadFromUrl(banner_url, out_imagename, splashContext);
				String image_path = splashContext.getCacheDir() + "/thumbnails/" + out_imagename;
				bMap = BitmapFactory.decodeFile(image_path);
			} 
			else {
				// If the image url doesn't exist then we try checking for admob ID
				String admob_enabled = configValue(online_config, "ADMOB_ENABLED");	
				if(admob_enabled.equalsIgnoreCase("1")) {						
					bMap = null;
					String admob_key = configValue(online_config, "ADMOB_ACCOUNT");
					AdManager.setPublisherId(admob_key);
				} else if (admob_enabled.equalsIgnoreCase("0")) {
					bMap=null;
					no_banner_atall=true;
				}
			}
						
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(splashContext);
			SharedPreferences.Editor edit = prefs.edit();
			
			// Number of latest feed items
			String late_feed_item = online_config.substring(online_config.indexOf("<LATEST_FEED_ITEMS>") + "<LATEST_FEED_ITEMS>".length(),online_config.indexOf("</LATEST_FEED_ITEMS>"));
			if (late_feed_item.length() > 0) {
				try {
					edit.putInt("late_feed_item", Integer.valueOf(late_feed_item));
				} catch (Exception p) {
					edit.putInt("late_feed_item", 20);
				}					
			}
			else{
				edit.putInt("late_feed_item", 20);
			}
			edit.commit();

			// Number of popular feed items
			pop_feed_item = configValue(online_config, "POPULAR_FEED_ITEMS");
			if (pop_feed_item.length() < 1) {
					pop_feed_item = "10"; //by default 10 items
			}
			
			UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
			// Install popup text
			popupText = configValue(online_config, "INSTALL_POPUP");
			// Missing tags yield "", and %fullname% is replaced in each of the three texts.
			popupText = popupText.replace("%fullname%", userInfo.FULL_PRODUCT_NAME);
			
			// Wall post title
			wallPostTitle = configValue(online_config, "WALL_POST_TITLE");
			wallPostTitle = wallPostTitle.replace("%fullname%", userInfo.FULL_PRODUCT_NAME);
			
			// Wall post description
			wallPostDescription = configValue(online_config, "WALL_POST_DESC");
			wallPostDescription = wallPostDescription.replace("%fullname%", userInfo.FULL_PRODUCT_NAME);
	
			// Whether to use the caching proxy first 
			String image_proxy = configValue(online_config, "IMAGE_PROXY");								
			// Only this exact value, in any letter case, enables the proxy.
			if (image_proxy.equalsIgnoreCase("prireto-resizer")) {
				use_caching_proxy = true;
			} else {
				use_caching_proxy = false;
			}

			//Reading the number of articles viewed to raise the rate popup
			String RATE_POPUP_ARTICLES = configValue(online_config, "RATE_POPUP_ARTICLES");	
			// Falls back to 3, its default, when the tag is empty or is not a number.
			try {
				rateAppThreshold = Integer.parseInt(RATE_POPUP_ARTICLES);
			} catch (NumberFormatException p) {
				rateAppThreshold = 3;
			}
			
			// Store the consolidatedConversionMinimumVisit
			
			SharedPreferences.Editor sp = splashContext.getSharedPreferences("Prireto", Context.MODE_PRIVATE).edit();
			try
			{
				// A missing tag makes indexOf return -1, so substring or parseInt throws and -1 is
				// stored.
				String mapString = online_config.substring(online_config.indexOf("<CONS_CONV_MIN_VISIT>")
											   + "<CONS_CONV_MIN_VISIT>".length(), 
											   online_config.indexOf("</CONS_CONV_MIN_VISIT>"));
				int consolidatedConversionMinimumVisit = Integer.parseInt(mapString);
				sp.putInt("CONS_CONV_MIN_VISIT", consolidatedConversionMinimumVisit);
			}
			catch (Exception p)
			{
				sp.putInt("CONS_CONV_MIN_VISIT", -1);
			}
			finally
			{
				sp.commit();
			}
			
			// compareAndSet lets only one caller load items at a time; a concurrent call skips
			// loading. The flag is cleared after loadItems returns normally.
			if (loadItems && Lead.loadingMoreItems.compareAndSet(false, true)) {
				Lead.no_more_items=false;
				Lead.loadItems(splashContext, dm, scom, replaceFirstPage);
				Lead.loadingMoreItems.set(false);
			}
			
		} else {//If no page was retrieved from online....
			online_config = "No RSS feed seems to be available in the URL which was entered, please try again.";
        	result = INTERNET_CONNECTIVITY_PROBLEM;
    	}
		return result;
    }

    // The text between <tag> and </tag> in config, or "" when config lacks the tag.
    static String configValue(String config, String tag) {
    	// Example: configValue("<A>x</A>", "A") gives start 0 and end 4, and substring(0+1+2, 4)
    	// returns "x"; the +2 covers the angle brackets.
    	int start = config.indexOf("<" + tag + ">");
    	int end = config.indexOf("</" + tag + ">");
    	return (start < 0 || end < start) ? "" : config.substring(start + tag.length() + 2, end);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
		// Only the orientation is updated; scrW and scrH are not recomputed.
		orientation = newConfig.orientation;
    }
    
    /**
     * Compares the stored PriretoVersion setting with the installed versionName. An empty stored
     * value sets firstRun, and it also counts as an upgrade whenever versionName is known. If the
     * package lookup fails, isUpgrade keeps its earlier value.
     */
    @Override
    public void onStart() 
    {
    		UserData userData =  UserData.getInstance();	     	    
			UserDeviceData userDeviceData = ((UserDeviceData)userData.getUserData(UserData.Device));
			UserDeviceData.UserDeviceInfo.DeviceInfo deviceInfo = userDeviceData.getData();
			PackageManager pm = getPackageManager();
	   		String tmpAppVersion = null;
			try {
				PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				tmpAppVersion = info.versionName;
			} catch (Exception e1) {}
			String currentAppVersion = new Settings("PriretoVersion").ReadSettings(this);
			
			if (tmpAppVersion!= null) isUpgrade = !(currentAppVersion.equalsIgnoreCase(tmpAppVersion));
			if ("".equals(currentAppVersion)) {
				firstRun = true;
			}
			
			if (isUpgrade) SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Upgrades", tmpAppVersion, deviceInfo.FULL_PRODUCT_NAME, 1);
			
    	   super.onStart();
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
 	   	// Finishing on restart keeps a return to the task from showing the splash again.
 	   	finish();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
     // Hide and dismiss can throw once the window is gone; those exceptions are ignored.
     if (dialog != null) {
 		try {
 			dialog.hide();
 			dialog.dismiss();
 		} catch (Exception e) { }
 	}
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    }
    
    @Override
    public void onDestroy() 
    {
     if (dialog != null) {
 		try {
 			dialog.hide();
 			dialog.dismiss();
 		} catch (Exception e) { }
 	}

     super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent){
        boolean l_handled = true;
         
        // Back sends the whole task to the background instead of finishing, and is reported as
        // handled.
        if (keyCode==KeyEvent.KEYCODE_BACK ){     
            moveTaskToBack(true);
        }
        else{
            l_handled = super.onKeyDown(keyCode, keyEvent);
        }
         
        return l_handled;
    }
    
    /**
     * The analytics label s depends on doneAndroidShare. Each button logs its own event, stores
     * its choice in rateAction and in the AppRated setting (1 for Rate, 2 for Feedback), and
     * dismisses the dialog; cancelling records nothing.
     */
    public static Dialog createRateDialog(int id, final Context runContext, String ver, final Context appContext) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(runContext);
		final String s = (doneAndroidShare) ? ("Shared an article") : (("Read " + rateAppThreshold + " articles"));
		SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Rate Popup", s, "Popup", 1);
		builder.setMessage("Show your support by rating it 5 stars!\nDon't think it deserves 5 stars? Tell us why.\nThanks!")
		       .setTitle("Like our app?")
		       .setCancelable(true)
		       .setPositiveButton("Rate 5 Stars", new DialogInterface.OnClickListener()
		       {
		           @Override
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	  UserData userData =  UserData.getInstance();	     	    
		       			UserDeviceData userDeviceData = ((UserDeviceData)userData.getUserData(UserData.Device));
		       			UserDeviceData.UserDeviceInfo.DeviceInfo deviceInfo = userDeviceData.getData();
		        	   Intent intent = new Intent(Intent.ACTION_VIEW);
		    		   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		   // Opens the market details page for the package name taken from device
		    		   // info.
		    		   intent.setData(Uri.parse("market://details?id=" + deviceInfo.PACKAGE_NAME));
						runContext.startActivity(intent);
	    		    	SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Rate Popup", s, "Rate", 1);
		    		   dialog.dismiss();
						Settings rateSettings = new Settings("AppRated");
						rateAction = 1;
						rateSettings.WriteSettings(runContext, "1");
		           }
		       })
		       .setNeutralButton("Feedback", new DialogInterface.OnClickListener()
			   {
				@Override
				public void onClick(DialogInterface dialog,int which)
					{
						Prireto.StartContactUsActivity(runContext);
							SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Rate Popup", s, "Feedback", 1);

						dialog.dismiss();
			        	 Settings rateSettings = new Settings("AppRated");
			        	 rateAction = 2;
			        	 rateSettings.WriteSettings(runContext, "2");
					}
				});
		return builder.create();
	}

/**
 * Maps the preference index to a level string. Example: 2 gives "3"; any value outside 0 to 4
 * gives "2", the same as 3.
 */
public static String getNotificationLevel(int c2dmLevelPref) {
	String notificationLevel = null;
		switch(c2dmLevelPref)
		{
			case 0:
				notificationLevel = "Off";
				break;
			case 1:
				notificationLevel = "5";
				break;
			case 2:
				notificationLevel = "3";
				break;
			case 3:
				notificationLevel = "2";
				break;
			case 4:
				notificationLevel = "0";
				break;
			default:
				notificationLevel = "2";
				break;
		}
		return notificationLevel;
}

/**
 * Returns true only when an active network exists and is connected.
 */
public static boolean testConnectivity(Context context)
	{
   		ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
   		NetworkInfo i = conMgr.getActiveNetworkInfo();
   		
   		if (i != null && i.isConnected()) {
	   		return true;
   		}
   		else {
   			return false;
   		}
	}

	/**
	 * The empty string argument is not read by doInBackground.
	 */
	protected void startDownloadTask() {
		(new DownloadTask()).execute("");
		
	}

}
