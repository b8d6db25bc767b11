/*
 * Runs the app's main tabbed screen and keeps most of its state in static fields of this class and
 * of splash, which other screens and later runs of onCreate read. onCreate reads the stored rating
 * and article counters, then picks either a custom banner bitmap or an ad view and optionally
 * shows a timed splash image. It then builds the feed intents, adds the first tab_num of them to
 * the TabHost, and shows a welcome, what's-new or games prompt depending on splash flags. Tab
 * clicks go through tab_clickt, and the menu is handled by the static mainMenu so other activities
 * can share it. onDestroy saves the article counter and resets the flags that onCreate checks.
 */
package prireto.google.nexus4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import java.sql.Time;
import java.util.ArrayList;

/**
 * Acts as the AdListener itself, but banner visibility is driven by LunarLanderListener, which
 * onCreate attaches to the ad view.
 */
public class Drip extends TabActivity implements AdListener {
	
	public final static String ADD_USER_PHP_URL = "http://newsapp.example/add-user.php";
	/**
	 * Not final because onCreate points it at a different host when Prireto.isDemo() is true.
	 */
	public static String PHP_URL = "http://newsapp.example/addview.php";
	public final static String APP_ID = "FACEBOOK_APP_ID";
	/**
	 * One shared progress dialog; tab_clickt replaces it and onPause dismisses it, so there is at
	 * most one reference to close.
	 */
	public static ProgressDialog dialog;
	public static TabHost tab_host;
	public static Context ctx;
	/**
	 * Loaded once per process in onCreate and kept across activity recreations, since each is only
	 * created while null.
	 */
	public static Typeface font, fontBold, fontRoundedBold;
	public static ImageView splash_img,alter;
	public static AdView ad;
	public static RelativeLayout banner_place,pop_bar;
	/**
	 * Holds seven name/intent pairs in index order, but only the first tab_num of them become
	 * TabHost tabs.
	 */
	public static ArrayList<NameIntentPair> tabs;
	public static Animation splashScr;
	public static Time t;
	
	public static ArrayList<String> down;
	public static serverCom scom = new serverCom();
	/**
	 * Only indices 0 to tab_num-1 of tabs are added, and the tab background switch in onCreate
	 * handles exactly four children.
	 */
	public int tab_num = 4;
	
	/**
	 * Match TabHost indices and the Integer tags set on each tab view, so tab_clickt can compare a
	 * tag against POPULAR.
	 */
	public final static int HOME = 0;
	public final static int POPULAR = 1;
	public final static int DEALS = 2;
	public final static int SYNC = 3;
	
	public final static int TAB_BORDER = 4;

	/**
	 * Mutable static HTML that onCreate passes to Alerts.showAlert after an upgrade.
	 */
	public static String priretoNews = "<H1>This Version</H1><p>✓ Notification bug fix</p><H1>3.81.9</H1><p>✓ Navigation buttons in drips<br/>✓ Bug fixes</p><H1>3.81.4</H1><p>✓ Show/hide game drips (under settings menu)<br/>✓ Quick download button for app and game drips<br/>✓ Facebook sharing button bug fix<br/>✓ Bug fixes</p><H1>3.80.6</H1><p>✓ Bug fixes</p><H1>3.80.2</H1><p>✓ Improved notification design<br/>✓ Smoother scrolling and swiping<br/>✓ Lockscreen widget for Android 4.2<br/>✓ Force close bug fixes</p> <H1>3.77</H1><p>✓ Infinite swipe (load more Drips without having to go back)<br/>✓ Zoom settings are now saved<br/>✓ Widget bug fix</p><H1>3.73</H1><p>✓ Zoom In/Out On Drips (via the Menu button)<br/>✓ Smoother scrolling while loading thumbnails<br/>✓ Other performance improvements<br/>✓ Force Close bug fixes</p><H1>3.69</H1><p>✓ Swipe through Drips for faster navigation<br/>✓ Link open bug fix</p><H1>3.64</H1><p>✓ New notification design<br/>✓ Image caching for faster loading and improved network usage<br/>✓ Titles cutoff bug on ICS - fixed</p><H1>3.60</H1><p>✓ Screen standby mode is now according to device defaults<br/>✓ Menu now also accessible from Drip pages<br/>✓ Drip jumps back to top when resuming the app - fixed<br/>✓ Wrong Drip opens from notification/widget - fixed<br/>✓ Notification and widget Drips opening in full-screen - fixed</p><H1>3.57</H1><p>✓ Notification settings - get as many Drips as you'd like (Menu->Settings)<br/>✓ Cool \"Drip\" sound for notifications<br/>✓ Quick sharing buttons - post Drips directly to Facebook & Twitter</p><H1>3.53</H1><p>✓ Some force close bug fixes</p>";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Setup order matters here: window features before setContentView, the views before the
	    // banner and splash logic, and tabs built before a current tab is chosen.
	    super.onCreate(savedInstanceState);
	    
	    // An unsupported device ends the activity before any static state, view or analytics
	    // object is set up.
	    if (NoSupportActivity.startIfNotSupportedAndReturn(this)){
            finish();
            return;
        }
	    
	    if (Prireto.isDemo()) {
	    	Drip.PHP_URL = "http://local.newsapp.example/addview.php";	
	    }
	    
	    // Sensor portrait needs API 9, so older releases get fixed portrait. Either lock lasts
	    // only through setup, because the orientation is set back to unspecified further down.
	    if (Build.VERSION.SDK_INT >= 9){
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    }
	    else{
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    if (font == null)
	    	font = Typeface.createFromAsset(getApplicationContext().getAssets(), "arial.ttf"); 
    	if (fontBold == null)
    		fontBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "arialbd.ttf");
    	if (fontRoundedBold == null)
    		fontRoundedBold = Typeface.createFromAsset(getApplicationContext().getAssets(), "arlrdbd.ttf");
    	
    	// rateFilesLoaded works as a loaded flag: 0 means read the stored values, the line after
    	// the block sets it to 2, and onDestroy puts it back to 0 so the next onCreate reads them
    	// again.
    	if (splash.rateFilesLoaded == 0){
    		Settings rateSettings = new Settings ("AppRated");
    		String strRateAct = rateSettings.ReadSettings(this);
    		try{
    			splash.rateAction = Integer.parseInt(strRateAct);
    		}
    		catch(NumberFormatException ex) {
    			ex.printStackTrace();
    			// Any stored rating text that is not an integer, such as an empty read, becomes 99
    			// instead of stopping startup.
    			splash.rateAction = 99;
    		}
    		
    		// The stored counter is only read while the in-memory count is zero, so a count
    		// already kept in splash is not overwritten.
    		if (splash.articlesViewed == 0){
	    		Settings articleViewsSettings = new Settings ("ArticlesViewsCounter");
	    		String strCounter = articleViewsSettings.ReadSettings(this);
	    		
	    		try {
	    			splash.articlesViewed = Integer.parseInt(strCounter);
	    		}
	    		catch (NumberFormatException ex) {
	    			ex.printStackTrace();
	    			splash.articlesViewed = 0;
	    		}
    		}
    	}
    	splash.rateFilesLoaded = 2;
    	
    	// Window features must be requested before setContentView, or the platform throws.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setContentView(R.layout.tabs);
	    pop_bar = (RelativeLayout)this.findViewById(R.id.popular_bar);
	    // Both branches look up the same three views. Only when a banner is allowed does one of
	    // them get removed: the ad view when a custom banner bitmap exists, or the alternate image
	    // when an ad is shown instead.
	    if (splash.no_banner_atall){
	    	Drip.banner_place = (RelativeLayout) findViewById(R.id.BannerPlace); 
	    	Drip.alter = (ImageView) findViewById(R.id.Alternate);
	    	Drip.ad = (AdView) findViewById(R.id.ad);
	    }
	    else{
	    	Drip.banner_place = (RelativeLayout) findViewById(R.id.BannerPlace);
		    Drip.alter = (ImageView) findViewById(R.id.Alternate);
	    	Drip.ad = (AdView) findViewById(R.id.ad);
	    	if (splash.bMap != null){
	    		Drip.banner_place.removeView(Drip.ad);
	    		Drip.alter = (ImageView) findViewById(R.id.Alternate);
	    		Drip.alter.setImageBitmap(splash.bMap);
	    		alter.setOnClickListener(home_banner_clickt);
	    		Drip.banner_place.setVisibility(View.VISIBLE);
	    	}
	    	else{
	    		// The ad path shows or hides banner_place from the ad callbacks in
	    		// LunarLanderListener, not here.
	    		ad.setAdListener(new LunarLanderListener());
			    Drip.banner_place.removeView(Drip.alter);
	    	}
	    	
	    }
	    
	    // Scaling from 1 to 1 on both axes leaves the image unchanged, so the animation serves
	    // only as a timer whose end, handled in splasht2, removes the splash image.
	    splashScr = new ScaleAnimation(1, 1, 1, 1, getWindowManager().getDefaultDisplay().getWidth()/2, getWindowManager().getDefaultDisplay().getHeight()/2);
	    splashScr.setAnimationListener(splasht2);
	    Drip.splash_img = (ImageView) findViewById(R.id.SplashImg);
	    if (splash.sMap != null){
	    	SharedPreferences onlineSettings = getSharedPreferences("Prireto", MODE_PRIVATE);
			// "bob" is the default returned when no online config was stored, and in that case the
			// duration is left unset.
			String config = onlineSettings.getString("Prireto", "bob");
			if (!config.equalsIgnoreCase("bob")){
				// The delay is read in seconds from between the SECOND_SPLASH_DELAY tags and
				// turned into milliseconds, so "3" gives 3000. A missing or empty value falls back
				// to 6000.
				String splash_delay2 = splash.configValue(config, "SECOND_SPLASH_DELAY");
				if (splash_delay2.length() > 0){
					splashScr.setDuration(Integer.valueOf(splash_delay2) * 1000);
				}
				else{
					splashScr.setDuration(6000);
				}
			}
	    	
	    	Drip.splash_img.setBackgroundDrawable(splash.sMap);
	    	LinearLayout myLayout = (LinearLayout) this.findViewById(R.id.mainFooter);
	    	// The footer is hidden while the splash shows.
	    	myLayout.setVisibility(View.GONE);
	    	Drip.splash_img.setAnimation(splashScr);
	    }
	    else
	    	Drip.splash_img.setVisibility(View.GONE);
	    SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());
	    // Kept statically because mainMenu writes the rating setting through it, so it must be set
	    // before any menu item is handled.
	    Drip.ctx = getApplicationContext();
	    Face.facebook = new Facebook(APP_ID);
	    
	    
	    
	    Drip.down = new ArrayList<String>();
	    // tab_num is only the starting capacity, and the list grows to seven entries.
	    Drip.tabs = new ArrayList<NameIntentPair>(tab_num);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    final UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
	    Intent intent = new Intent().setClass(getApplicationContext(), Lead.class)
	    .putExtra("site_name", userInfo.BASE_FEED_URL + "?linkto=source&content=full&posts=" + prefs.getInt("late_feed_item", 20) +"&atts=true");
	    Drip.tabs.add(new NameIntentPair("Home", intent));
	    // On a first run the second tab shows all-time top items (category 2). Later runs show
	    // weekly items (category 0).
	    if (splash.firstRun){
	    	 intent = new Intent().setClass(getApplicationContext(), Categories.class)
			    .putExtra("site_name", userInfo.BASE_FEED_URL + "?linkto=source&content=full&posts=" + splash.pop_feed_item +"&atts=true&sortby=popular&period=top");
			 intent.putExtra("category", 2);
			 Drip.tabs.add(new NameIntentPair("Categories", intent));
	    }
	    else{
	    	intent = new Intent().setClass(getApplicationContext(), Categories.class)
		    .putExtra("site_name", userInfo.BASE_FEED_URL + "?linkto=source&content=full&posts=" + splash.pop_feed_item +"&atts=true&sortby=popular&period=weekly");
	    	intent.putExtra("category", 0);
	    	Drip.tabs.add(new NameIntentPair("Categories", intent));
	    }
	    
	    // Unlike the other tabs, Deals uses a fixed feed address instead of one built from
	    // BASE_FEED_URL.
	    intent = new Intent().setClass(getApplicationContext(), Deals.class)
	    .putExtra("site_name","http://pipes.yahoo.com/pipes/pipe.run?_id=f324ee09387ec2aac1d35b172e73eef3&_render=rss");
	    Drip.tabs.add(new NameIntentPair("Deals", intent));
        
	    intent = new Intent().setClass(getApplicationContext(), Face.class);
	    Drip.tabs.add(new NameIntentPair("Get in sync", intent));
	    
	    // The Weekly, Monthly and Highlights entries are built and stored in tabs, but the loop
	    // below never adds them to the TabHost.
	    intent = new Intent().setClass(getApplicationContext(), Categories.class)
            .putExtra("site_name",userInfo.BASE_FEED_URL + "?linkto=source&content=full&posts=" + splash.pop_feed_item +"&atts=true&sortby=popular&period=weekly");
	    intent.putExtra("category", 0);
	    Drip.tabs.add(new NameIntentPair("Weekly", intent));

	    intent = new Intent().setClass(getApplicationContext(), Categories.class)
	            .putExtra("site_name", userInfo.BASE_FEED_URL + "?linkto=source&content=full&posts=" + splash.pop_feed_item +"&atts=true&sortby=popular&period=monthly");
	    intent.putExtra("category", 1);
	    Drip.tabs.add(new NameIntentPair("Monthly", intent));
	    
	    intent = new Intent().setClass(getApplicationContext(), Categories.class)
	            .putExtra("site_name", userInfo.BASE_FEED_URL + "?linkto=source&content=full&posts=" + splash.pop_feed_item +"&atts=true&sortby=popular&period=top");
	    intent.putExtra("category", 2);
	    Drip.tabs.add(new NameIntentPair("Highlights", intent));
	    Drip.tab_host = this.getTabHost();
	    Drip.tab_host.getTabWidget().getLayoutParams().width = this.getWindowManager().getDefaultDisplay().getWidth();
	    LayoutInflater inflate = LayoutInflater.from(this);
	    View indicator= null;
	    // Each tab's name comes from tabs, so index 0 is tagged "Home" and index 1 "Categories",
	    // which are the names setCurrentTabByTag uses below.
	    for (int i = 0; i < tab_num; i++){
	    	
	    	switch (i){
	    	case 0: indicator = inflate.inflate(R.layout.latest_tab, null); 	break;
	    	case 1: indicator = inflate.inflate(R.layout.pop_tab, null);		break;
	    	case 2: indicator = inflate.inflate(R.layout.deals_tab, null);		break;
	    	case 3: indicator = inflate.inflate(R.layout.face_tab, null);		break;
	    	default: break;
	    	}
	    	
	    	
		    TabHost.TabSpec spec = tab_host.newTabSpec(Drip.tabs.get(i).getName()).setIndicator(indicator).setContent(Drip.tabs.get(i).getIntent());
		    tab_host.addTab(spec);
		    // The Integer index tag lets tab_clickt tell which tab was pressed, and the custom
		    // click listener replaces the TabHost's own switching.
		    tab_host.getTabWidget().getChildTabViewAt(i).setTag(Integer.valueOf(i));
		    tab_host.getTabWidget().getChildTabViewAt(i).setOnClickListener(tab_clickt);
		    Configuration myConfig = getResources().getConfiguration();
	    	splash.orientation = myConfig.orientation;
	    	// In landscape each tab gets an equal share of scrH, so 800 gives 200 per tab.
	    	if (splash.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    		tab_host.getTabWidget().getChildTabViewAt(i).getLayoutParams().width = splash.scrH / tab_num;
	    	}
	    }
	    // The selected tab gets the pressed drawable and its neighbours get shadow variants facing
	    // it. For example, selecting index 2 gives tab 1 shadow_right and tab 3 shadow_left.
	    tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	        @Override
	        public void onTabChanged(String tabId) {
	          int i = tab_host.getCurrentTab();
	          switch (i){
	          case 0:
	        	  tab_host.getTabWidget().getChildTabViewAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab_pressed));
	        	  tab_host.getTabWidget().getChildTabViewAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab2_reg_shadow_left));
	        	  tab_host.getTabWidget().getChildTabViewAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab3_reg));
	        	  tab_host.getTabWidget().getChildTabViewAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab4_reg));
	        	  break;
	          case 1:
	        	  tab_host.getTabWidget().getChildTabViewAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab1_reg_shadow_right));
	              tab_host.getTabWidget().getChildTabViewAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab_pressed));
	              tab_host.getTabWidget().getChildTabViewAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab3_reg_shadow_left));
	              tab_host.getTabWidget().getChildTabViewAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab4_reg));
	        	  break;
	          case 2:
	        	  tab_host.getTabWidget().getChildTabViewAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab1_reg));
	        	  tab_host.getTabWidget().getChildTabViewAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab2_reg_shadow_right));
	        	  tab_host.getTabWidget().getChildTabViewAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab_pressed));
	        	  tab_host.getTabWidget().getChildTabViewAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab4_reg_shadow_left));
	        	  break;
	          case 3:
	        	  tab_host.getTabWidget().getChildTabViewAt(0).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab1_reg));
	        	  tab_host.getTabWidget().getChildTabViewAt(1).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab2_reg));
	        	  tab_host.getTabWidget().getChildTabViewAt(2).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab3_reg_shadow_right));
	        	  tab_host.getTabWidget().getChildTabViewAt(3).setBackgroundDrawable(getResources().getDrawable(R.drawable.general_tab_pressed));
	        	  break;
	          }
	        }
	    });
	    // The dialog stays up until onPause dismisses it or tab_clickt replaces it.
	    Drip.dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
	    if (splash.firstRun)
	    	Drip.tab_host.setCurrentTabByTag("Categories");
	    else
	    	Drip.tab_host.setCurrentTabByTag("Home");
	    
	    UserStatsData usi = (UserStatsData) UserData.getInstance().getUserData(UserData.Stats);
		usi.updateLastActionTime();
	    // Removes the portrait lock set at the start of onCreate.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    
	    UserAppsPreferencesData.UserAppsPreferencesInfo.AppsPreferencesInfo prefInfo = ((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getData();
        // A games value of -1 means no preference is recorded yet, so the analytics custom
        // variable in slot 4 is set only once a level exists.
        if (prefInfo.games.intValue() != -1) {
	        SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).setCustomVar(4, "Game level", String.valueOf(prefInfo.games), 1);
        }
        
        // Only one of these three branches runs, and first run takes priority over upgrade, which
        // takes priority over the games prompt.
        if (splash.firstRun ){
        	Alerts.showAlert("Welcome!", splash.popupText, this);
        	String strTime = String.valueOf(System.currentTimeMillis()/1000);
        	// Slot 2 records the first-run time in whole seconds, so 1700000000123 ms becomes
        	// "1700000000".
        	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).setCustomVar(2, "FirstRun", strTime, 1);
    		// Clearing the flag and writing PriretoVersion makes the welcome alert show only
    		// once. A failed version lookup is ignored.
    		splash.firstRun = false;
    		addVersionCustomVar();
    		try {
    			PackageManager manager = this.getPackageManager();
    	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
    	        String currentVersionName = info.versionName;
    	        Settings versionSettings = new Settings ("PriretoVersion");
    	        versionSettings.WriteSettings(this, currentVersionName);
    		}
    		catch (Exception ex){}
    		
        }
        else if (splash.isUpgrade){
        	UserAppConversionData aci = (UserAppConversionData)UserData.getInstance().getUserData(UserData.AppConversion, false);
			aci.updateConversionPopupVisit(((UserStatsData)UserData.getInstance().getUserData(UserData.Stats)).getData());
			// priretoNews is shown as HTML, newest release first.
			Alerts.showAlert("What's New", priretoNews, this);
			UserData.getInstance().getUserData(UserData.C2DM).fetch();
			UserData.getInstance().getUserData(UserData.AppVersion);
			splash.isUpgrade = false;
			addVersionCustomVar();
			try {
    			PackageManager manager = this.getPackageManager();
    	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
    	        String currentVersionName = info.versionName;
    	        Settings versionSettings = new Settings ("PriretoVersion");
    	        versionSettings.WriteSettings(this, currentVersionName);
    		}
    		catch (Exception ex){}
        }
        else if (((UserStatsData)UserData.getInstance().getUserData(UserData.Stats, false)).getData().mVisitCount > 1
        		&& ((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getData().games.intValue() == -1){
	    	((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).fetchManually(this);
	    }
	        		
	    TextView fp = (TextView) findViewById(R.id.footerProductName);
	    fp.setText(userInfo.FULL_PRODUCT_NAME);
	    fp.setTypeface(fontRoundedBold);
	    // Selecting the view is what lets a marquee-ellipsized TextView scroll its text.
	    fp.setSelected(true);
	    
	    fp = (TextView) findViewById(R.id.iclatestText);
	    fp.setTypeface(fontRoundedBold);
	    fp = (TextView) findViewById(R.id.icpopularText);
	    fp.setTypeface(fontRoundedBold);
	    fp = (TextView) findViewById(R.id.icdealsText);
	    fp.setTypeface(fontRoundedBold);
	    fp = (TextView) findViewById(R.id.icsyncText);
	    fp.setTypeface(fontRoundedBold);
	    fp = (TextView) findViewById(R.id.weekly);
	    fp.setTypeface(fontRoundedBold);
	    fp = (TextView) findViewById(R.id.monthly);
	    fp.setTypeface(fontRoundedBold);
	    fp = (TextView) findViewById(R.id.highlights);
	    fp.setTypeface(fontRoundedBold);
	    
	    
	}
	
	/**
	 * Sets the pressed look at once and switches tabs only when another tab is tapped; tapping the
	 * current tab changes nothing else.
	 */
	View.OnClickListener tab_clickt = new View.OnClickListener(){
        public void onClick(final View v){
        	v.setPressed(true);
	        v.setSelected(true);
	        v.setFocusable(true);
        	// The != compares Integer objects. Tags come from Integer.valueOf for 0 to 3, which
        	// returns cached instances, so equal indices give the same object.
        	if ((Integer)(tab_host.getCurrentTabView().getTag()) != (Integer)v.getTag()){
        		// Switching to POPULAR is posted 500 ms later, after any earlier progress dialog is
        		// dismissed and a new one is shown, so only one dialog stays open. Other tabs
        		// switch on the next pass of the message loop.
        		if ((Integer)v.getTag() == POPULAR){
        			if (dialog != null)
        				dialog.dismiss();
        		
        			dialog = ProgressDialog.show(Drip.this, "", "Loading. Please wait...", true);
        			Handler h = new Handler();
        			h.postDelayed(new Runnable(){
        				public void run(){
        					tab_host.setCurrentTab(POPULAR);
        				}}, 500);
        		}
        		else{
        			Handler h = new Handler();
    				h.post(new Runnable(){
    					public void run(){
    						tab_host.setCurrentTab((Integer)v.getTag());
    					}});
        		}
        	}
        } 
    };
    
    
    
    
    /**
     * Slot 1 holds the version name, or "Error" when getAppVersion cannot read it.
     */
    void addVersionCustomVar() {
        SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).setCustomVar(1, "Version", getAppVersion(getApplicationContext()), 1);
    }
    
    /**
     * Returns "Error" when the package lookup throws, instead of passing the exception on.
     */
    public static String getAppVersion(Context context) {
    	PackageManager manager = context.getPackageManager();
    	String currentVersionName = "Error";
    	try {
	        PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        currentVersionName = info.versionName;
        }
	    catch (Exception ex){}
    	return currentVersionName;     
    }
	
    
    
    /**
     * Tracks the new orientation and stretches the tab bar to the new display width. The per-tab
     * landscape widths set in onCreate are not recalculated here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        splash.orientation = newConfig.orientation;
        tab_host.getTabWidget().getLayoutParams().width = this.getWindowManager().getDefaultDisplay().getWidth();
    }
    
    
	
	/**
	 * delim is a regular expression, as String.split treats it, so splitting "a.b" on "." gives an
	 * empty array because every character matches and trailing empty strings are dropped.
	 */
	public String[] splitter(String in, String delim){
        return in.split(delim);
    }
	
    /**
     * Left empty: the ad view's listener is LunarLanderListener, which is attached in onCreate.
     */
    @Override
    public void onReceiveAd(AdView arg0) {}

    @Override
    public void onFailedToReceiveAd(AdView arg0) {}

    @Override
    public void onReceiveRefreshedAd(AdView arg0) {}

    @Override
    public void onFailedToReceiveRefreshedAd(AdView arg0) {}
    
    /**
     * Ends the Flurry session that onStart opened, keeping one session per visible period.
     */
    @Override
    public void onStop(){
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    
    /**
     * Saves state for the next launch: keeps the most recent thumbnails, stores the article
     * counter, clears the first-run and upgrade flags so their alerts do not return, and resets
     * rateFilesLoaded so onCreate reads the stored values again.
     */
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	downloadMan.deleteThumbnailsKeepLast(getCacheDir()+"/thumbnails/");
    	SafeGoogleAnalyticsTracker.stopSession();
    	splash.firstRun = false;
    	splash.isUpgrade = false;
    	Settings articleViewsSettings = new Settings ("ArticlesViewsCounter");
		articleViewsSettings.WriteSettings(this, splash.articlesViewed.toString());
		
        splash.rateFilesLoaded = 0;
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	// Paired with onEndSession in onStop.
    	FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }
    
    @Override
    public void onRestart(){
    	super.onRestart();
    }
    
    /**
     * Refreshes the last-action time on each return to the screen, not just on creation, then may
     * show the prompt to convert the user to consolidated.
     */
    @Override
    public void onResume(){
    	super.onResume();
    	UserStatsData usi = (UserStatsData) UserData.getInstance().getUserData(UserData.Stats);
		usi.updateLastActionTime();
		
		Alerts.tryToConvertUserToConsolidated(Drip.this);
    }
    
    /**
     * Dismissing here keeps the shared progress dialog from staying open while the screen is in
     * the background.
     */
    @Override
    public void onPause(){
    	super.onPause();
    	if (dialog != null)
			dialog.dismiss();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * All handling happens in mainMenu, and returning false leaves the item to the platform's
     * normal processing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	mainMenu(item, this, getApplicationContext());
    	return false;
    }
    
    /**
     * Static so other screens can reuse this menu with their own context. An "Open" event is
     * tracked for every selection before the item-specific event.
     */
    public static void mainMenu(MenuItem item, Context context, Context appContext){
    	final UserDeviceData.UserDeviceInfo.DeviceInfo deviceInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
		SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Menu", "Open", deviceInfo.FULL_PRODUCT_NAME, 1); 	
    	// Fills splash.resources when it has not been set yet.
    	if (splash.resources == null){
			splash.resources = context.getResources();
		}
	    switch (item.getItemId()) {
	        case R.id.Rate:
	        	SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Menu", "Rate", deviceInfo.FULL_PRODUCT_NAME, 1); 	
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	        	i.setData(Uri.parse("market://details?id=" + deviceInfo.PACKAGE_NAME));
	        	try {
	        		context.startActivity(i);
	        	} catch (Exception ex){
	        		// No market app: fall back to the web store page
	        		try {
	        			i = new Intent (Intent.ACTION_VIEW,
	            				Uri.parse("http://play.google.com/store/apps/details?id=" + deviceInfo.PACKAGE_NAME));
	        			context.startActivity(i);
	        		}
	        		catch (Exception ex1){}
	        	}
	        	
	        	
	        	// The rating flag is saved as 1 even when neither store intent could start. It is
	        	// written through Drip.ctx, so onCreate must have run first.
	        	Settings rateSettings = new Settings ("AppRated");
	    		splash.rateAction = 1;
	    		rateSettings.WriteSettings(Drip.ctx, "1");
	            break;
	        case R.id.Settings:
	        	context.startActivity(new Intent().setClass(context, SettingsMenu.class));
	        	SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Menu", "Settings", "Open", 1); 	
	        	break;
	        case R.id.About:
	        	context.startActivity(new Intent().setClass(context, About.class)
	        						.putExtra("site_name", "http://newsapp.example/mobile-apps/about-us.html"));
	            
	        	SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Menu", "About-us", deviceInfo.FULL_PRODUCT_NAME, 1); 	
	        	break;
	        case R.id.Contacts:
	            SafeGoogleAnalyticsTracker.getInstance(appContext).trackEvent("Menu", "Contact-us", deviceInfo.FULL_PRODUCT_NAME, 1); 	
	            Prireto.StartContactUsActivity(context);
	        	break;
	        default:
	        	break;
	    }
	    
	}

    /**
     * The analytics label carries the visit count, so a fifth visit is tracked as "Visits:5", and
     * the share text then goes through a system chooser.
     */
    public void onClickShareApp(View v) {
		UserStatsData usi = (UserStatsData)UserData.getInstance().getUserData(UserData.Stats, false);
		final UserDeviceData.UserDeviceInfo.DeviceInfo deviceInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
		UserStatsData.UserStatsInfo.StatsInfo si = usi.getData();
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Share-Footer", deviceInfo.FULL_PRODUCT_NAME, "Visits:" + Long.toString(si.mVisitCount), 1);
		
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = "NewsApp makes my Android awesome! All the latest Android tips, apps, updates and more! Get it at: \nhttp://newsapp.example/get";
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this great app!");
		startActivity(Intent.createChooser(sharingIntent, "Share this app via:"));
	}
    
    /**
     * Back is consumed and replaced by a confirmation dialog. Confirming finishes the activity and
     * moves the task to the back, and every other key goes to the default handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean ans = false;
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		new AlertDialog.Builder(Drip.this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Exit")
            .setMessage("Are you sure you want to leave?")
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                	Drip.this.finish();
                	Drip.this.moveTaskToBack(true);
                }

            }).show();
    		ans = true;
    	}
    	else{
    		ans = super.onKeyDown(keyCode, event);
    	}
    	return(ans);
    }
    
    /**
     * Opens the banner's link in the About screen, which receives it through the site_name extra
     * the same way the menu's About item does.
     */
    View.OnClickListener home_banner_clickt = new View.OnClickListener(){
        public void onClick(View v){
        	// The link is taken from between the BANNER_LINK_TO tags of online_config; without
        	// them it is empty.
        	String banner_link_to = splash.configValue(splash.online_config, "BANNER_LINK_TO");
        	startActivity(new Intent().setClass(getApplicationContext(), About.class)
					.putExtra("site_name",banner_link_to));
        } 
    };
    
    /**
     * Ends the splash started in onCreate once the timing animation runs out.
     */
    Animation.AnimationListener splasht2 = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			// The footer hidden during the splash comes back here.
			Drip.splash_img.setVisibility(View.GONE);
			LinearLayout myLayout = (LinearLayout) findViewById(R.id.mainFooter);
	    	myLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
    	
    };
    
    /**
     * Plays the droplet sound once and tracks the tap.
     */
    public void onDripLogoClick(View view) {
    	new SoundPlayer(this).playOnce(R.raw.droplet_new);
		SafeGoogleAnalyticsTracker.getInstance(Prireto.getContext()).trackEvent("Logo", "Drip Sound", "Main", 1);
    }

    /**
     * Shows or hides banner_place as ads arrive or fail, and sets splash.is_admob to match.
     */
    public static class LunarLanderListener extends SimpleAdListener {
    	@Override
        public void onFailedToReceiveAd(AdView adView) {
			Log.i("AdMobSDK", "NOT Recieved ad");
            super.onFailedToReceiveAd(adView);
            Drip.banner_place.setVisibility(RelativeLayout.GONE);
            splash.is_admob = false;
            // Setting no_banner_atall makes the next onCreate leave the ad view and alternate
            // image in place and attach no ad listener.
            splash.no_banner_atall = true;
        }    
        
        @Override
        public void onFailedToReceiveRefreshedAd(AdView adView) {
			Log.i("AdMobSDK", "NOT Recieved refresh");
            super.onFailedToReceiveRefreshedAd(adView);
            Drip.banner_place.setVisibility(RelativeLayout.GONE);
            // A failed refresh hides the banner but leaves no_banner_atall alone, so a later ad
            // can show it again.
            splash.is_admob = false;
        }        
        
        @Override
        public void onReceiveAd(AdView adView) {
			Log.i("AdMobSDK", "Recieved ad");
            super.onReceiveAd(adView);
            Drip.banner_place.setVisibility(RelativeLayout.VISIBLE);
            splash.is_admob = true;
        }
        
        @Override
        public void onReceiveRefreshedAd(AdView adView) {
			Log.i("AdMobSDK", "Recieved refresh");
            super.onReceiveRefreshedAd(adView);
            Drip.banner_place.setVisibility(RelativeLayout.VISIBLE);
            splash.is_admob = true;
        }        
    }
    
}
