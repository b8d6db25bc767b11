/*
 * Shows one article at a time from a content-provider cursor in a ViewPager of WebViews, with
 * swipe or next/prev navigation, sharing, a source link, store links for related apps and text
 * zoom. onCreate builds the layout and calls createSingleView, which reads position, origin and
 * the data URI from the intent, opens cursor c and copies the current row into fields through
 * fetchContentValues. SwipePagerAdapter renders one page per cursor row, plus a trailing
 * "Loading..." page while the feed can still grow. onPageSelected moves c, sends analytics and
 * updates the buttons; near the end of the rows it starts a thread that loads more items,
 * requeries and swaps the new cursor in on the UI thread. The fields item, post_id, data_encoded
 * and the others must always describe the row c is on, so every cursor move is followed by
 * fetchContentValues.
 */
package prireto.google.nexus4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;
import com.bestappsmarket.android.affiliate.BAMUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.acra.ErrorReporter;

public class Home extends Activity {
    // where did the user enter from
    public static final int ORIGIN_LIST = 0;
    /**
     * Values of the "origin" intent extra. onKeyDown treats every origin other than ORIGIN_LIST as
     * an entry from outside the list, and createSingleView searches by post id only for
     * ORIGIN_NOTIFICATION.
     */
    public static final int ORIGIN_SAMPLER = 1;
    public static final int ORIGIN_WIDGET = 2;
    public static final int ORIGIN_NOTIFICATION = 3;
    
    /**
     * How close to the last loaded row a selected page must be before more items are fetched. With
     * 20 rows loaded, selecting position 17 gives 20 <= 17 + 1 + 2, so a download starts; at
     * position 16 it does not.
     */
    public static final int NEXT_PAGE_DOWNLOAD_THRESHOLD = 2;
    private SwipePagerAdapter swipeAdapter;
    private ViewPager swipePager;
    /**
     * Row count of cursor c as counted when the cursor is built or replaced. getTrueCount returns
     * it, and getCount adds one loading page to it while the feed is not exhausted.
     */
    private int numberOfDrips;
    
    public final static String WEB_VIEW_ZOOM = "WebViewZoom";
    public ImageView LeadAlter;
    /**
     * Column values of the row c currently points at, refilled only by fetchContentValues.
     * Sharing, analytics and updateWebView read them, so they go stale if c moves without a
     * refetch.
     */
    private String item, post_id, link, desc, data_encoded, fileName, post_link, post_date, thumb_url, post_credit;
    private int flag;
    /**
     * position is the pager page and cursor row on screen; origin is one of the ORIGIN_* values.
     * Both are written to the saved instance state.
     */
    private int position, origin;
    /**
     * Set by onClickPrev and onClickNext just before setCurrentItem, so onPageSelected labels the
     * navigation event "Button" rather than "Swipe". It is reset after every handled selection.
     */
    private boolean wasTriggredByButton;
    /**
     * True only while mainMenu re-attaches the adapter for a zoom change. A page selection seen in
     * that window only clears the flag and skips analytics and cursor work.
     */
    private boolean TriggredByZoom;
    private Uri myUri;
    /**
     * Null means the default selection "app_type <= ?". refreshQueryAdapter widens it with the
     * current post_id so a post that is being read stays in the result after the app-type filter
     * changes.
     */
    private String query = null;
    public SafeWebView webView;
    
    /**
     * Used for the view-count post in AddViewTask and handed to Lead.loadItems when more latest
     * items are fetched.
     */
    public serverCom scom = new serverCom();
    public static ImageView fb_share;
    Button fbButton;
    Button twitterButton;
    public Button android_share_btn;
    private Button android_read_source;
    ImageView secondSep;
    ImageView thirdSep;
    
    Button nextButton;
    Button prevButton;
    
    /**
     * The share-target fields are static. onCreate detects the Facebook and Twitter activities
     * once per process, guarded by checkedFBTwitter, and every later Home instance reuses the
     * result.
     */
    private static ResolveInfo fbApp;
    private static ResolveInfo twitterApp;
    
    private static boolean hasFB = false;
    private static boolean hasTwitter = false;
    private static boolean checkedFBTwitter = false;

    /**
     * Static banner views, reassigned by every createSingleView and read by PriretoHomeAdListener
     * callbacks.
     */
    public static AdView home_ad;
    
    public static LoginButton mLoginButton;
    public static RelativeLayout home_banner_place;
    public static LinearLayout main_home;
    
    /**
     * The first back press hides the swipe welcome overlay if it is showing; only a press with the
     * overlay gone goes back. onKeyDown calls this path only for ORIGIN_LIST entries, because
     * other origins are handled there directly.
     */
    @Override
    public void onBackPressed() {
    	View v =   findViewById(R.id.swipewelcome);
    	if (v !=null && v.getVisibility()!= View.GONE){
    		v.setVisibility(View.GONE);
    	}
    	else{
    		super.onBackPressed();
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When startIfNotSupportedAndReturn returns true, the activity finishes at once and none
        // of the setup below runs.
        if (NoSupportActivity.startIfNotSupportedAndReturn(this)) {
			finish();
		} else {
	        // Init Google analytics tracker
	        SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());
	        
	        // Registered here and removed in onDestroy. An AppsPreferences update then triggers
	        // refreshQueryAdapter.
	        UserData.getInstance().addDataListener(onDataUpdated);
	        // Fetch AppsOfDrips if needed
	        if (((UserStatsData)UserData.getInstance().getUserData(UserData.Stats, false)).getData().mVisitCount > 1 &&
	        		((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getData().games == -1) {
	        	((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).fetchManually(this);
	        }
			
			// A window feature must be requested before setContentView, otherwise Android throws.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.home);
	        
	      	Typeface font = Typeface.createFromAsset(getAssets(), "arlrdbd.ttf");
	        TextView txt = (TextView)findViewById(R.id.site_pointer);
	        txt.setTypeface(font);

			TextView txt1 = (TextView)findViewById(R.id.android_share);
	        txt1.setTypeface(font);
	        TextView txt2 = (TextView)findViewById(R.id.prev_button);
	        txt2.setTypeface(font);
	        TextView txt3 = (TextView)findViewById(R.id.next_button);
	        txt3.setTypeface(font);
	        TextView txt4 = (TextView)findViewById(R.id.download_button);
	        txt4.setTypeface(font);
			
			// Queries all ACTION_SEND text/plain handlers and matches exact activity class names
			// for the Facebook composer and the Twitter post screen. It accepts them only when the
			// display density is at least 1, and stops scanning once both are found.
			if (!checkedFBTwitter){
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

		        
		        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");

		        List<ResolveInfo> activityList = getPackageManager()
		                .queryIntentActivities(shareIntent, 0);

		        if (!activityList.isEmpty()) {
		            for (final ResolveInfo app : activityList) {

		                if ("com.facebook.katana.activity.composer.ImplicitShareIntentHandler"
		                    .equals(app.activityInfo.name) && (metrics.density >= 1)) {
		                	hasFB = true;
		                	fbApp = app;
		                }

		                if ("com.twitter.android.PostActivity"
		                    .equals(app.activityInfo.name) && (metrics.density >= 1)) {
		                	hasTwitter = true;
		                	twitterApp = app;
		                }

		                if (hasFB && hasTwitter)
		                    break;
		            }
		        }
		        
		        checkedFBTwitter = true;
			}
	        
	        // Assigned before createSingleView so that fetchContentValues can already set the
	        // download button's visibility for the first post.
	        mDownloadButton = (Button) findViewById(R.id.download_button);
	        
	        // When an app was not detected, fbButton or twitterButton stays null. Every later use
	        // checks for null first.
	        if (hasFB){
	        	fbButton = (Button) findViewById(R.id.android_fb_share);
		        fbButton.setVisibility(View.VISIBLE);
		        secondSep = (ImageView)findViewById(R.id.second_top_separator);
		        secondSep.setVisibility(View.VISIBLE);
	        }
	        if (hasTwitter){
	        	twitterButton = (Button) findViewById(R.id.android_twitter_share);
	        	twitterButton.setVisibility(View.VISIBLE);
	        	thirdSep = (ImageView) findViewById(R.id.thrid_top_separator);
	        	thirdSep.setVisibility(View.VISIBLE);
	        }
	        
	        android_share_btn = (Button) findViewById(R.id.android_share);
	        android_read_source = (Button) findViewById(R.id.site_pointer);
	        // Must run before the adapter is created, because it sets position, myUri and cursor
	        // c, which the adapter and setCurrentItem below depend on.
	        createSingleView();
	
	        // Zoom percentage saved in onPause, defaulting to 100. blankWebViewConstructor reads
	        // it whenever a page is created.
	        webViewScale = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt(WEB_VIEW_ZOOM, 100);
	        
	        // First start
	        ImageView swipeWelcome = (ImageView) findViewById(R.id.swipewelcome);
	        swipeWelcome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
	        try
			{
				// A stored flag makes the welcome overlay appear only on the first start. Any
				// exception here just skips the overlay.
				Boolean wasShowed = getSharedPreferences("Prireto", MODE_WORLD_READABLE).getBoolean("wasSwipeWelcomeShowed",false);
				if (!wasShowed) {
					swipeWelcome.setVisibility(View.VISIBLE);
					getSharedPreferences("Prireto", MODE_WORLD_READABLE).edit().putBoolean("wasSwipeWelcomeShowed", true).commit();
				}
			}
			catch (Exception e1) {

			}
	        
			// The adapter is attached only after the cursor is ready; setCurrentItem then jumps to
			// the post the intent asked for.
			swipeAdapter = new SwipePagerAdapter();
			swipePager = (ViewPager) findViewById(R.id.awesomepager);
			swipePager.setAdapter(swipeAdapter);
			swipePager.setCurrentItem(position);
			
			swipePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int state) {
				}
	
				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					
				}
	
				@Override
				public void onPageSelected(final int position) {
					// A re-selection caused by a zoom re-attach is consumed here without analytics
					// or cursor moves.
					if (TriggredByZoom){
						TriggredByZoom = false;
					}
					else {
						// onStart sets conversionPopupFlag, so the conversion prompt is tried on
						// the first page change after each start.
						if (conversionPopupFlag) {
							Alerts.tryToConvertUserToConsolidated(Home.this);
						}
						conversionPopupFlag = false;
						try {
							// The loading page's index has no matching row, so c is moved and
							// fields refetched only for real posts.
							if (!swipeAdapter.isLoadingView(position)) {
								c.moveToPosition(position);
								fetchContentValues();
							}
						}
						catch (Exception e) {
							ErrorReporter.getInstance().putCustomData("Swipe-MoveFromPosition", Integer.toString(Home.this.position));
							ErrorReporter.getInstance().putCustomData("Swipe-MoveToPosition", Integer.toString(position));
							ErrorReporter.getInstance().putCustomData("Swipe-TriggredIn", "onPageSelected");
							if (wasTriggredByButton) {
								ErrorReporter.getInstance().putCustomData("Swipe-TriggeredBy", "Button");
							}
							else {
								ErrorReporter.getInstance().putCustomData("Swipe-TriggeredBy", "Swipe");
							}
							ErrorReporter.getInstance().handleSilentException(e);
						}
						// Page views are sent off the UI thread with the path
						// "/<product>/Posts/<title>". They are skipped when the title is null or
						// the text "null".
						if (item!=null && !item.equalsIgnoreCase("null")){
							new Thread (){
								@Override
								public void run (){
									UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData) UserData.getInstance().getUserData(UserData.Device)).getData();
									RepostOnScroolChange("/" + userInfo.FULL_PRODUCT_NAME + "/Posts/" + item, 0);
								}
							}.start();
						}
						
						// Direction is taken by comparing the old Home.this.position with the new
						// page before the field is overwritten below. Equal positions send no
						// event.
						if (!wasTriggredByButton){
							if (Home.this.position < position ) {
								new Thread() {
									@Override
									public void run() {
										RepostOnScroolChange("Next Post Swipe",1);
									}
								}.start();
							}
							else 
								if (Home.this.position > position ) {
								new Thread() {
									@Override
									public void run() {
										RepostOnScroolChange("Previous Post Swipe",1);
									}
								}.start();
							}	
						}
						else { // for button
							if (Home.this.position < position ) {
								new Thread() {
									@Override
									public void run() {
										RepostOnScroolChange("Next Post Button",1);
									}
								}.start();
							}
							else 
								if (Home.this.position > position ) {
								new Thread() {
									@Override
									public void run() {
										RepostOnScroolChange("Previous Post Button",1);
									}
								}.start();
							}
						}
						
						// Updated only after the direction checks above have used the old value.
						Home.this.position = position;
						wasTriggredByButton = false;
						removeNotification(post_id);
						
						//Disable next page to reach beyond blank drip
						if (position >= swipeAdapter.getCount() - 1){
							nextButton.setEnabled(false);
						}
						else {
							nextButton.setEnabled(true);
						}
						//Diaable prev page to reache beyond first drip
						if (position <= 0){
							prevButton.setEnabled(false);
						}
						else {
							prevButton.setEnabled(true);
						}
						//Disable share buttons to prevent sending a blank drip
						if (swipeAdapter.isLoadingView(position)){
							if (fbButton!= null){
					        	fbButton.setEnabled(false);
					        }
					        if (twitterButton!= null){
					        	twitterButton.setEnabled(false);
					        }
					        android_share_btn.setEnabled(false);
					        android_read_source.setEnabled(false);
					        mDownloadButton.setVisibility(View.GONE);
						}
						else {
							if (fbButton!= null){
					        	fbButton.setEnabled(true);
					        }
					        if (twitterButton!= null){
					        	twitterButton.setEnabled(true);
					        }
					        android_share_btn.setEnabled(true);
					        android_read_source.setEnabled(true);
					        
					        if (mApps != null && mApps.size() != 0) {
					        	mDownloadButton.setVisibility(View.VISIBLE);
					        } else {
					        	mDownloadButton.setVisibility(View.GONE);
					        }
						}
						
						boolean no_more_items;
						// Any URI other than the latest-articles URI is treated as a category
						// feed. Categories and Lead each keep their own no_more_items flag, and
						// getCount and instantiateItem make the same choice.
						if (ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI.compareTo(myUri) != 0) {
							no_more_items = Categories.no_more_items;
						} else {
							no_more_items = Lead.no_more_items;
						}
						
						if (swipeAdapter.getTrueCount() <= position + 1 + NEXT_PAGE_DOWNLOAD_THRESHOLD && !no_more_items) {
							// compareAndSet lets only one fetch thread run at a time; the thread
							// clears the flag when it is done.
							if (isDownloading.compareAndSet(false, true)) {
							
								// The Handler is created on the UI thread here, so the Runnable
								// posted from the worker runs where the views and cursor c are
								// used.
								final Handler handler = new Handler();
		
								new Thread() {
									@Override
									public void run() {
										if (ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI.compareTo(myUri) != 0) { 
											UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData) UserData.getInstance().getUserData(UserData.Device)).getData();
											
											// Uses the tab_url_name extra when present; otherwise
											// it builds the weekly popular feed URL for the
											// device's feed.
											String url_name = getIntent().getExtras().getString("tab_url_name");
											if (url_name == null){
												url_name = userInfo.BASE_FEED_URL + "?linkto=source&content=full&posts=" + splash.pop_feed_item + "&atts=true&sortby=popular&period=weekly";
											}
											
											// Weekly feeds map to 0, monthly feeds to 1 and any
											// other category feed to 2 in
											// Categories.loadItemsStatic.
											if (myUri.equals(ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI))
												Categories.loadItemsStatic(Home.this, 0, url_name);
											else if (myUri.equals(ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI))
												Categories.loadItemsStatic(Home.this, 1, url_name);
											else
												Categories.loadItemsStatic(Home.this, 2, url_name);
										} else {
											Lead.loadItems(Home.this, new downloadMan(), scom, false);
										}
										
										// The requery after loading uses the same selection rules
										// as createSingleView, so the new cursor holds the old
										// rows plus any fetched ones.
										final Cursor cursor;
										if (query == null) {
											cursor = Home.this.getContentResolver().query(myUri, null, 
													"app_type <= ?", 
													((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), 
													"_id ASC");
										}
										else {
											cursor = Home.this.getContentResolver().query(myUri, null, 
													query, 
													((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), 
													"_id ASC");
										}
										
										// Counts by stepping from the first row, which gives the
										// row count for a non-empty cursor.
										int dripsCount = 1;
										cursor.moveToFirst();
										while (cursor.moveToNext()){
											dripsCount++;
										}
										
										Lead.downloadThumbnailsForMe(getApplicationContext(), 0, dripsCount, myUri);
										
										final int newDripCount = dripsCount;
										// Swapping the cursor on the UI thread closes the old c
										// and puts the new one on the current page, so the adapter
										// never reads a half-replaced cursor.
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												c.close();
												cursor.moveToPosition(Home.this.position);
												c = cursor;
												
												int oldDripCount = numberOfDrips;
												numberOfDrips = newDripCount;
												// Only when rows were added: buttons are re-enabled,
												// the loading page is filled in place, and
												// notifyDataSetChanged lets getCount grow. If
												// nothing new arrived, the loading page stays as it
												// is.
												if (oldDripCount < newDripCount) {
													nextButton.setEnabled(true);
													if (fbButton!= null){
											        	fbButton.setEnabled(true);
											        }
											        if (twitterButton!= null){
											        	twitterButton.setEnabled(true);
											        }
											        android_share_btn.setEnabled(true);
											        android_read_source.setEnabled(true);
											        if (mApps != null && mApps.size() != 0) {
											        	mDownloadButton.setVisibility(View.VISIBLE);
											        } else {
											        	mDownloadButton.setVisibility(View.GONE);
											        }
													// reloadLoadingView reads c, so it is skipped when
													// the cursor is already closed.
													if (!c.isClosed()) 
														swipeAdapter.reloadLoadingView();
													swipeAdapter.notifyDataSetChanged();
													new Thread (){
														@Override
														public void run (){
															UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData) UserData.getInstance().getUserData(UserData.Device)).getData();
															RepostOnScroolChange("/" + userInfo.FULL_PRODUCT_NAME + "/Posts/" + item, 0);
														}
													}.start();
												}
											}
										});
										isDownloading.set(false);
									}
								}.start();
							}
						}
					}
				}
			});
		}
    }
    
    /**
     * Synchronized so the short-lived threads started on page changes send tracker calls one at a
     * time. Mode 0 records a page view; any other mode records an event in category "Single" with
     * value 1.
     */
    protected synchronized void RepostOnScroolChange (String label, int mode) {
    	if (mode == 0) {
    		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(label);
    	}
    	else {
    		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single", label, "", 1);
    	}
    }
    
    // Save the current item
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// The cursor's own position is preferred over the field when a cursor exists.
    	if (c != null) {
    		savedInstanceState.putInt("position", c.getPosition());
    	} else {
    		savedInstanceState.putInt("position", position);
    	}
    	savedInstanceState.putInt("origin", origin);
		super.onSaveInstanceState(savedInstanceState);
	}
    
    // Restore current item
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restored values overwrite the fields after onCreate has already built the pager from the
		// intent.
		position = savedInstanceState.getInt("position");
		origin = savedInstanceState.getInt("origin");
	}
	
	/**
	 * Copies every column of c's current row into the fields, so c must be on a valid row. It then
	 * loads the related apps for post_id from ArticlesDatabase and shows the download button only
	 * when there is at least one. On any exception the list is cleared and the button hidden.
	 */
	public void fetchContentValues () {
		item = c.getString(c.getColumnIndex("item"));
		post_id = c.getString(c.getColumnIndex("post_id"));
		link = c.getString(c.getColumnIndex("link"));
		desc = c.getString(c.getColumnIndex("desc"));
		data_encoded = c.getString(c.getColumnIndex("data_encoded"));
		fileName = c.getString(c.getColumnIndex("fileName"));
		post_link = c.getString(c.getColumnIndex("post_link"));
		post_date = c.getString(c.getColumnIndex("post_date"));
		thumb_url = c.getString(c.getColumnIndex("thumb_url"));
		post_credit = c.getString(c.getColumnIndex("post_credit"));
		flag = c.getInt(c.getColumnIndex("flag"));
		// Fetch list of apps
		try {
			SQLiteDatabase db = new ArticlesDatabase (this).getReadableDatabase();
			AppsOfDripsProvider appsOfDripsProvider = new AppsOfDripsProvider();
			mApps = appsOfDripsProvider.getApplication(post_id, db);
			db.close();
			if (mDownloadButton != null) {
		        if (mApps != null && mApps.size() != 0) {
		        	mDownloadButton.setVisibility(View.VISIBLE);
		        } else {
		        	mDownloadButton.setVisibility(View.GONE);
		        }
			}
		} catch (Exception e) {
			if (mApps != null) {
				mApps.clear();
			}
			if (mDownloadButton != null) {
				mDownloadButton.setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * The notification id is the post id read as an integer; a non-numeric id such as "abc" falls
     * back to 100 and cancels that notification.
     */
    public void removeNotification(String post_id){
    	int notificationID = 100;
    	try{
    		notificationID = Integer.valueOf(post_id);
    	}catch(NumberFormatException e){}
    	NotificationManager NM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NM.cancel(notificationID);
    }
    
    /**
     * Builds the share text from the title, post link and a fixed suffix, lets the user pick a
     * target in a chooser, tracks the share and sets splash.doneAndroidShare.
     */
    public void onClickShare(View v) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
        String shareBody = item + " " + post_link + " Via app.example/get";
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this article: " + item);
        startActivity(Intent.createChooser(sharingIntent, "Share this Drip via"));
        
        SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single", "Sharing", item, 1);

		splash.doneAndroidShare = true;
	}
    /**
     * Sends the same text straight to the fbApp component found in onCreate. The button is only
     * made visible when that component was detected.
     */
    public void onClickFBShare(View v) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = item + " " + post_link + " Via app.example/get";
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this article: " + item);
        
        if ("com.facebook.katana.activity.composer.ImplicitShareIntentHandler"
        	.equals(fbApp.activityInfo.name)) {
        final ComponentName facebook = new ComponentName(fbApp.activityInfo.applicationInfo.packageName,
        		fbApp.activityInfo.name);
        sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        sharingIntent.setComponent(facebook);
        v.getContext().startActivity(sharingIntent);
        
        SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single", "Sharing FB", item, 1);

		splash.doneAndroidShare = true;
        }
    }
    /**
     * Titles longer than 91 characters are cut to 91 plus "...", so a 120-character title becomes
     * 94 characters before the link. The intent is sent straight to the detected twitterApp
     * component.
     */
    public void onClickTwitterShare(View v) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = item + " " + post_link + " Via app.example/Get";
		if (item.length() > 91) {
			String twit_item = item.substring(0, 91) + "...";
			shareBody = twit_item + " " + post_link + " Via app.example/Get";
		}
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this article: " + item);
		if ("com.twitter.android.PostActivity"
	            .equals(twitterApp.activityInfo.name)) {
		// start twitter 
			final ComponentName twitter = new ComponentName(twitterApp.activityInfo.applicationInfo.packageName,
					twitterApp.activityInfo.name);
			sharingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			sharingIntent.setComponent(twitter);
			v.getContext().startActivity(sharingIntent);
			
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single", "Sharing Twitter", item, 1);

			splash.doneAndroidShare = true;
		}
	}
    
    /**
     * Marks the change as button-driven and pages back one. Next is re-enabled at once;
     * onPageSelected then recomputes both buttons.
     */
    public void onClickPrev(View v) {
    	if (position > 0) {
    		wasTriggredByButton = true;
    		swipePager.setCurrentItem(position - 1);
    		nextButton.setEnabled(true);
    	}
    }
    
    /**
     * The upper bound is getCount, so this can step onto the loading page.
     */
    public void onClickNext(View v) {
    	if (position < swipeAdapter.getCount() - 1) {
    		wasTriggredByButton = true;
    		swipePager.setCurrentItem(position + 1);
    		prevButton.setEnabled(true);
    	}
    }
    
    /**
     * With one related app it opens that app's store page directly; with more it shows a dialog
     * listing their titles. The button is only visible when mApps has entries.
     */
    public void onClickDownload(View v) {
		if (mApps.size() == 1) {
			//Google Analytics tracker
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic", "play.google.com", "http://play.google.com/store/apps/details?id=" + mApps.get(0).getPackageName(), 1);
			
			openApponTheMarket(mApps.get(0).getPackageName());
		} else {
			// Show selection popup
		    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.choose_app_dialog));
		    builder.setTitle("Choose App");
		    String[] choiceList = new String[mApps.size()];
		    for (int i = 0; i < mApps.size(); i++) {
		    	choiceList[i] = mApps.get(i).getTitle();
		    }
		    builder.setItems(choiceList, new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic", "play.google.com", "http://play.google.com/store/apps/details?id=" + mApps.get(which).getPackageName(), 1);
		    		openApponTheMarket(mApps.get(which).getPackageName());
		    	}
		    });
		    
		    // Set cancel callback
		    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single", "Download-Button", "Cancel", 1);
				}
			});
		    
		    AlertDialog alert = builder.create();
		    alert.show();
		}
		
	}
    
    /**
     * The tracker event is posted to run one second later on the UI thread. The store app's market
     * scheme is tried first; if launching throws, the same details and referrer are opened as a
     * web page instead.
     */
    private void openApponTheMarket(final String packageName)
    {
    	//Google Analytics tracker
        (new Handler()).postDelayed(new Runnable() {
                public void run() {   		
                	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single", "Download-Button", packageName, 1);
                }
	        }, 1000);

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3DPrireto%26utm_medium%3DPrireto%26utm_campaign%3DPrireto"));
		try {
			startActivity(i);
		} catch (Exception e) {
			i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3DPrireto%26utm_medium%3DPrireto%26utm_campaign%3DPrireto"));
			startActivity(i);
		}
    }
    
    /**
     * The link's host becomes the analytics action, and a malformed link is logged as "ERROR". The
     * browser is opened either way.
     */
    public void onClickReadSource(View v) {
    	
    	///Google Analytics tracker
    	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Single", "Read Source", item, 1);
    	try {
    		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic", new URL(link).getHost(), link, 1);
    	}
    	catch (Exception e) {
    		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic", "ERROR", link, 1);
    	}
    	
    	
        Uri uriUrl = Uri.parse(link);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
	/**
	 * delim is a regular expression, as String.split requires, so characters such as "." or "|"
	 * must be escaped by the caller.
	 */
	public static String[] splitter(String in, String delim) {
		return in.split(delim);
	}
	
	/**
	 * Screen height divided by width, times 30, truncated: 800 by 480 gives 1.667 * 30 = 50.
	 */
	public static int getScale(){
		Double val = new Double(splash.scrH)/new Double(splash.scrW);
		val = val * 30f;
		return val.intValue();
	}
	/**
	 * Order matters: "&amp;#39;" is replaced before "&amp;". Otherwise "&amp;#39;" would become
	 * "&#39;" after the "&#39;" rule has already run, and stay undecoded. It also strips a few tag
	 * texts and all newlines, then trims.
	 */
	public static String validator(String in){
		return in.replaceAll("&#039;", "'")
				.replaceAll("&#39;", "'")
				.replaceAll("&amp#039;", "'")
				.replaceAll("&amp;#39;", "'")
				.replaceAll("&amp;", "&")
				.replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">")
				.replaceAll("&quot;", "\"")
				.replaceAll("<title>","")
				.replaceAll("<link>","")
				.replaceAll("\n","")
				.replaceAll("</description>","")
				.trim();
	}
	
	/**
	 * Hides the banner area when no ad arrives and shows it, with a fresh layout pass, when one
	 * does.
	 */
	public class PriretoHomeAdListener extends SimpleAdListener {
		@Override
		public void onFailedToReceiveAd(AdView adView) {
			Log.i("AdMobSDK", "NOT Recieved ad");
			super.onFailedToReceiveAd(adView);
			home_banner_place.setVisibility(View.INVISIBLE);
		}
		@Override
		public void onFailedToReceiveRefreshedAd(AdView adView) {
			Log.i("AdMobSDK", "NOT Recieved refresh");
			super.onFailedToReceiveRefreshedAd(adView);
			home_banner_place.setVisibility(View.INVISIBLE);
		}
		@Override
		public void onReceiveAd(AdView adView) {
			Log.i("AdMobSDK", "Recieved ad");
			super.onReceiveAd(adView);
			home_banner_place.setVisibility(View.VISIBLE);
			main_home.requestLayout();
		}
		@Override
		public void onReceiveRefreshedAd(AdView adView) {
			Log.i("AdMobSDK", "Recieved refresh");
			super.onReceiveRefreshedAd(adView);
			home_banner_place.setVisibility(View.VISIBLE);
			main_home.requestLayout();
		}
	}
	
	/**
	 * Opens About with the BANNER_LINK_TO config value as site_name when the custom banner image
	 * is tapped.
	 */
	View.OnClickListener home_banner_clickt = new View.OnClickListener() {
		public void onClick(View v) {
			String banner_link_to = splash.configValue(splash.online_config, "BANNER_LINK_TO");
			startActivity(new Intent().setClass(getApplicationContext(), About.class).putExtra("site_name", banner_link_to));
		}
	};
	
	/**
	 * True only when the URL parses and its host matches one fixed host, ignoring case. A
	 * malformed URL gives false.
	 */
	private boolean isBAMlink (String url){
    	boolean isBam = false;
    	try {
    		if (new URL(url).getHost().equalsIgnoreCase("api.buzzrank.com")){
    			isBam = true;
    		}
    	}
    	catch (Exception e){}
    	return isBam;
    }
	
	/**
	 * Guards the background fetch in onPageSelected so that only one runs at a time.
	 */
	public AtomicBoolean isDownloading = new AtomicBoolean(false);
	/**
	 * Every link tapped inside a post is tracked by host, then routed to BluTrumpetHandler for
	 * campaigns, to BAMUtils for isBAMlink URLs, or to an external ACTION_VIEW. Returning true
	 * keeps the WebView itself from ever navigating.
	 */
	private class PriretoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String domain = "ERROR";
			try {
    			domain = new URL(url).getHost();
    			if (domain == null) domain = "ERROR";
    		}
			catch (Exception e) {

			}
			//Google Analytics tracker
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Outbound Traffic", domain, url, 1);
			
			BluTrumpetHandler bt = new BluTrumpetHandler(url, false);
			if (bt.isCampaign()) {
				bt.launch(Home.this);
			}
			else if (isBAMlink(url)){
				BAMUtils.openUrl(Home.this, url);
			}
			else {
				//Prepare to open the URL in a native browser (not in the WebView)
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(url));
				
				// A link with no handling activity is dropped without feedback.
				try {
					startActivity(intent);
				}
				catch (Exception e) {
	
				}
			}
			return true;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.v("Prireto", "Home onStop");
	}
	
	/**
	 * Removing the listener stops UserData from calling refreshQueryAdapter on a destroyed
	 * activity; the cursor this activity owns is closed last.
	 */
	@Override
	public void onDestroy() {
		if (onDataUpdated != null) {
			UserData.getInstance().removeDataListener(onDataUpdated);
		}
		super.onDestroy();
		if (c != null) {
			c.close();
		}
		Log.v("Prireto", "Home onDestroy");
	}
	
	/**
	 * Re-arms the conversion prompt for the next page change after every start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.v("Prireto", "Home onStart");
		conversionPopupFlag = true;
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
    
	/**
	 * When onNewIntent accepted a different intent, the cursor is rebuilt from it and the adapter
	 * re-attached at the new position; the flag is then cleared.
	 */
	@Override
	public void onResume() {
		super.onResume();		
		Log.v("Prireto", "home onResume");
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());
		if (gotNewIntent) {
    		createSingleView();
    		if (swipePager != null) {
    			swipePager.setAdapter(swipeAdapter);
    			swipePager.setCurrentItem(position);
    		}
    		gotNewIntent = false;
    	}
		((UserStatsData)UserData.getInstance().getUserData(UserData.Stats)).updateLastActionTime();
	}
    
    /**
     * Stores the zoom so onCreate can restore it next time.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		prefs.edit().putInt(WEB_VIEW_ZOOM, webViewScale).commit();
    }

	/**
	 * Accepts the intent only when origin, requested position or post id differ from the current
	 * state, with -999 standing for a missing position. A re-delivery of the same post is ignored,
	 * and onResume rebuilds the view only for accepted intents.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int newOrigin = intent.getIntExtra("origin", ORIGIN_LIST);
    	if (origin != newOrigin ||
    			intent.getIntExtra("position", -999) != getIntent().getIntExtra("position", -999) ||
    			intent.getIntExtra("position", -999) != position ||
    			(intent.getStringExtra("id") != null && !intent.getStringExtra("id").equalsIgnoreCase(getIntent().getStringExtra("id")))) {
    		setIntent(intent);
    		gotNewIntent = true;
    	}
	}
	

	/**
	 * Zoom percentage, changed in steps of 25. onPrepareOptionsMenu disables zoom out at 75 or
	 * less and zoom in at 250 or more, so from 100 it ranges between 75 and 250.
	 */
	public int webViewScale = 100;
	
	/**
	 * Back from any non-list origin opens the Drip list with CLEAR_TOP. It then checks the stored
	 * version against the current one to set splash.isUpgrade or splash.firstRun, tracks upgrades,
	 * rewrites the version file and finishes. Other keys and list entries use the default
	 * handling.
	 */
	@Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean consumed = true;
      if (keyCode == KeyEvent.KEYCODE_BACK) {
          switch (origin) {
          case ORIGIN_SAMPLER:
          case ORIGIN_WIDGET:
          case ORIGIN_NOTIFICATION:
        	// Back up using the stack
        	Intent listIntent = new Intent().setClass(this, Drip.class);
        	listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(listIntent);
        	
        	// Try to find version value
        	PackageManager pm = getPackageManager();
      		// Get the current version name
            String currentVersionName = null;
        	PackageInfo pi;
			try {
				pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
				currentVersionName = pi.versionName;
			} catch (Exception e) {
			}

        	
        	FileInputStream fileVersions;
        	try {
        		
        		// A missing version file means there was no earlier run, so firstRun is set.
        		fileVersions = openFileInput("PriretoVersion");
        			try {
	            		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                    byte[] b = new byte[1024];
	                    int bytesRead =0;
	                    while((bytesRead = fileVersions.read(b))!= -1){
	                        bos.write(b,0 , bytesRead);
	                    }
	                    byte[] inputBuffer = bos.toByteArray();
						String savedVersion = new String(inputBuffer);
						bos.close();
						fileVersions.close();
						
						// Compared case-insensitively, and only when the current version name
						// could be read.
						if (currentVersionName != null) splash.isUpgrade = !(savedVersion.equalsIgnoreCase(currentVersionName));
						
					} catch (IOException e) {
					}
        	} catch (FileNotFoundException e) {
        		splash.firstRun = true;
			}
        			
        	UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
        	
        	if (splash.isUpgrade) {
    			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Upgrades", currentVersionName, userInfo.FULL_PRODUCT_NAME, 1);
        	}
        	
        	// Save the current version
        	FileOutputStream fos;
        	try {
        		// The file is rewritten only when the version name is known, so a failed lookup
        		// keeps the old saved value.
        		if (currentVersionName != null){
        		    fos = openFileOutput("PriretoVersion", MODE_PRIVATE);
        			OutputStreamWriter osw = new OutputStreamWriter (fos,"utf8");
        			osw.write(currentVersionName);
        			osw.flush();
        			osw.close();
        			fos.close();
        		}
        	} catch (Exception e) {
			}
        	
        	finish();
            break;
          default:
              consumed = super.onKeyDown(keyCode, event);
              break;
          }
      } else {
          consumed = super.onKeyDown(keyCode, event);
      }
      return consumed;
  }
	
	@Override
    public boolean onCreateOptionsMenu(Menu item) {
		getMenuInflater().inflate(R.menu.home_menu, item);
        return true;
    }
	
	/**
	 * Items are addressed by index: item 0 is disabled at the lower zoom bound and item 1 at the
	 * upper one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Disable or enable scaling menu items
		if (webViewScale <= 75) {
			menu.getItem(0).setEnabled(false);
		} else {
			menu.getItem(0).setEnabled(true);
		}
		
		if (webViewScale >= 250) {
			menu.getItem(1).setEnabled(false);
		} else {
			menu.getItem(1).setEnabled(true);
		}
		return true;
	}
	
	/**
	 * Always returns false after handling, whatever item was picked.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		mainMenu(item, this);
		return false;
	}
	
	public void mainMenu(MenuItem item, final Context context) {
		UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Open", userInfo.FULL_PRODUCT_NAME, 1);
		
		if(splash.resources==null){
			splash.resources = context.getResources();
		}
		
		// Zoom re-attaches the adapter so every page is rebuilt with the new initial scale.
		// TriggredByZoom is set around it so the re-selection is not treated as navigation.
		switch(item.getItemId()){
	    	case R.id.Menu_zoom_out:
	    		webViewScale = webViewScale - 25;
	    		TriggredByZoom = true;
	    		swipePager.setAdapter(swipeAdapter);
	    		swipePager.setCurrentItem(position);
	    		TriggredByZoom = false;
	    		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Zoom", "Out", 1);
	    		break;
	    	case R.id.Menu_zoom_in:
	    		webViewScale = webViewScale + 25;
	    		TriggredByZoom = true;
	    		swipePager.setAdapter(swipeAdapter);
	    		swipePager.setCurrentItem(position);
	    		TriggredByZoom = false;
	    		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Zoom", "In", 1);
	    		break;
	    	case R.id.Settings:
	    		context.startActivity(new Intent().setClass(context, SettingsMenu.class));
	    		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Settings", "Open", 1);
			    break;
	    	// Opens the store page for this app's own package, then records the rating as the
	    	// AppRated setting "1" and splash.rateAction = 1.
	    	case R.id.Rate:
	    		///Google Analytics tracker
	    		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Menu", "Rate", userInfo.FULL_PRODUCT_NAME, 1);
	    		

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("market://details?id=" + userInfo.PACKAGE_NAME));	
				context.startActivity(i);
				
				Settings rateSettings = new Settings("AppRated");
				splash.rateAction = 1;
				rateSettings.WriteSettings(context, "1");
				break;
		}
	}
	
	//Single view initiation
	private Cursor c;
	/**
	 * Set by onNewIntent and consumed in onResume.
	 */
	private boolean gotNewIntent = false;

	/**
	 * Reads position, origin and URI from the current intent and replaces cursor c. It then finds
	 * a notification's post by id, sets up shared state when needed, loads the current row's
	 * fields, sends analytics, and sets up the prev/next buttons and the banner.
	 */
	private void createSingleView(){
        Intent myIntent = getIntent();
        position = myIntent.getIntExtra("position", 0);
        origin = myIntent.getIntExtra("origin", 0);
        myUri = myIntent.getData();
        // The previous cursor is closed before it is replaced, so only one stays open.
        if (c != null) c.close();
        
        if (query == null) {
        	c = getContentResolver().query(myUri, null, "app_type <= ?", ((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), "_id ASC");
        }
        else {
        	c = getContentResolver().query(myUri, null, query, ((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), "_id ASC");
        }
        
        numberOfDrips = 1;
        c.moveToFirst();
        while (c.moveToNext()){
        	numberOfDrips++;
        }
        
        // A notification names a post by id. When it is found its row becomes the position; when
        // it is not, the list activity is started and this one finishes.
        if (origin == ORIGIN_NOTIFICATION){
        	String articleId = myIntent.getStringExtra("id");
        	
        	boolean found = false;
        	if (c.moveToFirst()){
	        	do
	        	{
	        		if (c.getString(c.getColumnIndex("post_id")).equalsIgnoreCase(articleId))
	        		{
	        			found = true;
	        			break;
	        		}
	        	} while (!found && c.moveToNext());
        	}
        	
        	if (found) {
        		position = c.getPosition();
        	} else {
        		Intent i = new Intent().setClass(this, Drip.class);
            	startActivity(i);
            	finish();
        	}
        }
        
        // A list entry with config already loaded skips the setup below. Other entries set up
        // shared state, bump articlesViewed (read from its setting the first time) and record
        // screen size. In landscape the sizes are swapped, so an 800 by 480 landscape display
        // stores scrW 480 and scrH 800.
        if (origin == ORIGIN_LIST && splash.online_config != null) {
        	//Do nothing
        } else {
        	splash.setEnvironment(this, true, getApplicationContext());
            splash.setOnline(this, scom, false, true);
            if (splash.articlesViewed == 0) {
				Settings articleViewsSettings = new Settings("ArticlesViewsCounter");
				String u = articleViewsSettings.ReadSettings(this);
				
				try {
					splash.articlesViewed = Integer.parseInt(u);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					splash.articlesViewed = 0;
				}
			}
			splash.articlesViewed++;
			
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			splash.orientation = getResources().getConfiguration().orientation;
			
		    switch(splash.orientation){
		        case Configuration.ORIENTATION_PORTRAIT:
		            splash.scrW = display.getWidth();
		            splash.scrH = display.getHeight();
		        break;
		        case Configuration.ORIENTATION_LANDSCAPE:
		            splash.scrH = display.getWidth();
		            splash.scrW = display.getHeight();
		        break;
		        default:
		            splash.scrW = display.getWidth();
		            splash.scrH = display.getHeight();
		    }
        }
       
        // When the move fails, the fields keep whatever values they held before.
        if(c.moveToPosition(position)){
        	position = c.getPosition();
        	fetchContentValues();
        }
        
        // Views are counted on the server only for posts opened from the list.
        if (origin == ORIGIN_LIST) {
        	new AddViewTask().execute(post_id);
        }
        
        removeNotification(post_id);
        UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
        
        // If sending analytics throws, the app's launch activity is restarted with CLEAR_TOP and
        // this one finishes. The return skips the button and banner setup below.
        try {
        	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView("/" + userInfo.FULL_PRODUCT_NAME + "/Posts/" + item);

	        if(origin == ORIGIN_WIDGET){
	       		//Google Analytics Event
	       		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Widget", "Post Click", userInfo.FULL_PRODUCT_NAME, 1);
			}
	        else if(origin == ORIGIN_NOTIFICATION){
	        	String notification_level  = myIntent.getStringExtra("notification_level");
	        	if(notification_level == null ) notification_level = "Error";
	        	SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackEvent("Notification","Open Level " + notification_level, item, 1);
	        }
        } catch (Exception e) {
        	//Send user to first activity and force a refresh
        	Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
			return;
        }
        
        
        
		prevButton = (Button) findViewById(R.id.prev_button);
		// Initial enable state follows the cursor's row: first disables prev and last disables
		// next.
		if (c.isFirst()) {
			prevButton.setEnabled(false);
		}
			
		nextButton = (Button) findViewById(R.id.next_button);
		if (c.isLast()) {
			nextButton.setEnabled(false);
		}
				
		splash.from_sync = false;

    	main_home = (LinearLayout)findViewById(R.id.webContainer);

    	// Without banners the area is hidden. With a cached splash.bMap the ad view is removed and
    	// the image is shown with home_banner_clickt; otherwise the AdMob listener toggles the
    	// area.
    	if (splash.no_banner_atall) {
    		home_banner_place = (RelativeLayout) findViewById(R.id.BannerPlace);
    		home_banner_place.setVisibility(View.GONE);
    	} else {
    		home_banner_place = (RelativeLayout) findViewById(R.id.BannerPlace);
    		LeadAlter = (ImageView) findViewById(R.id.Alternate);
    		
    		home_ad = (AdView) findViewById(R.id.ad);
    		
    		if (splash.bMap != null) {
                home_banner_place.removeView(home_ad);
                LeadAlter.setImageBitmap(splash.bMap);
                LeadAlter.setOnClickListener(home_banner_clickt);
    		} else {
				home_ad.setAdListener(new PriretoHomeAdListener());
    		}
    	}
    }
	
	/**
	 * Renders the current fields into wv as an HTML page with the title, date badge, credit and
	 * body.
	 */
	private void updateWebView(SafeWebView wv) {
		//Format date
        DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        Date datePub = new Date();
        
        // The last six characters are dropped before parsing. "Tue, 05 Mar 2013 14:20:00 +0000"
        // becomes "Tue, 05 Mar 2013 14:20:00" and is shown as "3.5.2013"; a parse failure shows
        // today's date.
        String date = post_date.substring(0, post_date.length() - 6);
        
        try {
            datePub = formatter.parse(date);
        } catch (ParseException e) {
        	
        }
        
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(datePub);
        Integer monthTemp = (rightNow.get(Calendar.MONTH) + 1);
        date = monthTemp + "." + rightNow.get(Calendar.DAY_OF_MONTH) + "." + rightNow.get(Calendar.YEAR);
        
        // Determining which popular image to use according to flag
        String clip = "popular_icon_grey.png";
		String dateColor = "#DCE0E4";
		
		// flag 1 picks the orange clip and badge, flag 2 the green ones, and any other value the
		// grey defaults.
		switch (flag) {
			case 1:
				clip = "popular_icon_orange.png";
				dateColor = "#FFA200";
				break;
			case 2:
				clip = "popular_icon_green.png";
				dateColor = "#9FD321";
				break;
			default:
				break;
		}
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// The asset base URL lets the relative image and font names resolve to files in assets.
		// The title, credit and body are inserted into the HTML as they are.
		wv.loadDataWithBaseURL("file:///android_asset/", 
				"<html html dir=\"ltr\" xmlns=\"http://www.w3.org/1999/xhtml\"xml:lang=\"en\">" +
    			"<head><style type='text/css'>" +
    			"img {max-width: 100%;height:initial;} div,p,span,a {max-width: 100%;}" +
    			"@font-face {font-family: Arial Rounded MT Bold; src: url('arlrdbd.ttf')}" +
    			"@font-face {font-family: Arial Bold; src: url('arialbd.ttf')}" +
    			"@font-face {font-family: Arial; src: url('arial.ttf')}" +
      			"</style></head>" +
      			"<body style='background-color:#F9FAFC;margin:0;padding:0;'>" +
      				"<div class='header' style='padding: 0 10px;margin:0;'>" +
      					"<img class='clip' style='height:1.8em;padding:0;margin:-1px 5px 0 0;float: left;' src='" + clip + "'>" +
      					"<p class='date' style='font-family: Arial Bold, Arial; font-size: 0.8em;color:#454545;float: right;margin: 0.5em 0 0 0.4em;background: " + dateColor + ";padding: 3px 14px;border-radius: 7px;'>" +
      						date +
      					"</p>" +
      					"<p class='title' style='margin:0 0 0.5em 0;padding:0.25em 0 0 0;font-family: Arial Rounded MT Bold, Arial; font-size:1.2em; color:#454545; line-height:1.2em;'>" +
      						"" + item +
      					"</p>" +
      				"</div>" +
      				"<div class='post_credit' style='background: -webkit-gradient(linear, left top, left bottom, color-stop(0%,#929292), color-stop(25%,#e1e1e1));padding:6px 0;margin:0 0 0 0;'>" +
      					"<p style='font-family: Arial Bold; color: #505050; font-size: 0.8em; margin:0 10px; text-shadow: 0 1px 1px rgba(255, 255, 255, 0.4);'>" +
      						"" + post_credit + "" +
      					"</p>" +
      				"</div>" +
      				"<div class='item' style='font-family: Arial; font-size: 1em;color:#5b5d5e;margin: 7px 10px;'>" +
      					"" + data_encoded +
      				"</div>" +
      			"</body></html>", "text/html", "utf8", "");
	}
	
	/**
	 * Posts the product id and post id to Drip.PHP_URL off the UI thread. An IOException is
	 * printed and ignored, and the result is unused.
	 */
	private class AddViewTask extends AsyncTask<String, Void, Object> {
		@Override
		protected Boolean doInBackground(String... params) {
			//Increase view count
			UserDeviceData.UserDeviceInfo.DeviceInfo userInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();

			//do not prevent from user experience
			try {
				scom.postAns(Drip.PHP_URL, "product",userInfo.product_id,"post",params[0],"api","YOUR_API_KEY","","","","","","","","","","");
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Object result) {
		 
		}
	}
	
	/**
	 * After destroy, both load methods do nothing, so a late updateWebView or reloadLoadingView on
	 * a page the pager has already destroyed has no effect.
	 */
	private class SafeWebView extends WebView {
		private boolean isDestroyed = false;
		
		public SafeWebView(Context context) {
			super(context);
		}
		
		@Override
		public void destroy() {
			super.destroy();
			isDestroyed = true;
		}
		
		@Override
		public void loadData(String data, String mimeType, String encoding) {
			if (!isDestroyed) {
				super.loadData(data, mimeType, encoding);
			}
		}
		@Override
		public void loadDataWithBaseURL(String baseUrl, String data,
			String mimeType, String encoding, String historyUrl) {
			if (!isDestroyed) {
				super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			}
		}
	}
	
	/**
	 * One SafeWebView per page. At most one loading page is tracked, through loadingWv and
	 * loadingWvPos, where -1 means none.
	 */
	private class SwipePagerAdapter extends PagerAdapter {
		private SafeWebView loadingWv = null;
		private int loadingWvPos = -1;

		/**
		 * Once rows exist at the loading page's index, it renders that row into the kept view. It
		 * then moves c back to the current position and refetches, so the fields describe the
		 * visible post again, and clears loadingWvPos.
		 */
		public void reloadLoadingView() {
			if (loadingWv != null && loadingWvPos >= 0 && loadingWvPos < c.getCount()) {
				boolean moved = c.moveToPosition(loadingWvPos);
				if (moved) {
					fetchContentValues();
					updateWebView(loadingWv);
					c.moveToPosition(position);
					fetchContentValues();
				}
				loadingWvPos = -1;
			}
		}
		/**
		 * When the feed is exhausted, only real rows count. Otherwise one loading page is added,
		 * capped at Lead.max_num_items: 30 rows with a cap of 50 gives 31 pages.
		 */
		@Override
		public int getCount() {
			boolean no_more_items;
			
			if (ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI.compareTo(myUri) != 0) {
				no_more_items = Categories.no_more_items;
			} else {
				no_more_items = Lead.no_more_items;
			}
			if (no_more_items) {
				return getTrueCount();
			}
			else {
				return Home.this.numberOfDrips + 1 <= Lead.max_num_items ? Home.this.numberOfDrips + 1 : Lead.max_num_items;
			}
		}
		
		public int getTrueCount(){
			return numberOfDrips;
		}
		
		public boolean isLoadingView(int position) {
			return position == loadingWvPos;
		}
		
		/**
		 * New pages get JavaScript, saved passwords and form data, zoom controls and scroll bars
		 * all off, and links routed to PriretoWebViewClient. The initial scale is the view's scale
		 * times webViewScale, so 1.0 at 125 gives 125.
		 */
		private SafeWebView blankWebViewConstructor() {
			SafeWebView wv = new SafeWebView (getBaseContext());
	    			
	    	wv.setWebChromeClient(new WebChromeClient());
			WebSettings webSettings = wv.getSettings();
			
			webSettings.setSavePassword(false);
	    	webSettings.setSaveFormData(false);
	    	webSettings.setJavaScriptEnabled(false);
	    	
	    	//Disable zoom buttons
	    	webSettings.setBuiltInZoomControls(false); // This line is responsible for the zoom bar displayed at the bottom of the screen 
	    	webSettings.setSupportZoom(false);
	
	    	//Disable side scroll bar
	    	wv.setHorizontalScrollBarEnabled(false); 
	    	wv.setVerticalScrollBarEnabled(false); 
			
			wv.setWebChromeClient(new WebChromeClient());
			wv.setWebViewClient(new PriretoWebViewClient());
			float scale = wv.getScale() * webViewScale;
			wv.setInitialScale((int) scale);
			
			return wv;
		}
		
		/**
		 * The last page, while more items can come, shows "Loading..." and is remembered as the
		 * loading page. Other valid positions render their row with c temporarily moved, then
		 * moved back and refetched so the fields are not left on a neighbour.
		 */
		@Override
		public synchronized Object instantiateItem(View collection, int position) {
			SafeWebView wv = blankWebViewConstructor();
			boolean no_more_items;
			if (ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI.compareTo(myUri) != 0) {
				no_more_items = Categories.no_more_items;
			} else {
				no_more_items = Lead.no_more_items;
			}
			
			if (getCount() == position + 1 && !no_more_items) {
				wv.loadDataWithBaseURL("file:///android_asset/", 
						"<!DOCTYPE html>" +
						"<html>" +
							"<head>" +
								"<title>loading</title>" +
								"<style type='text/css'> " +
									"@font-face {font-family: Arial Rounded MT Bold; src: url('arlrdbd.ttf')}" +
									" .centered{ text-align:center; margin: 100px; }" +
								"</style>" +
							"</head>" +
							"<body class='centered' >" +
								"<p class='title' style='font-family: Arial Rounded MT Bold, Arial; font-size:1.2em; color:#454545; line-height:1.2em;'>" +
									"Loading..." +
								"</p>" +
							"</body>" +
						"</html>", 
						"text/html", "utf8", "");
				loadingWv = wv;
				loadingWvPos = position;
			}
			else if (position >= 0 && position < c.getCount()) {
				int originPosition = c.getPosition();
				
				c.moveToPosition(position);
				fetchContentValues();
				updateWebView(wv);
				
				c.moveToPosition(originPosition);
				// The fields are refetched only when the restored position is not past the last
				// row.
				if (c.getPosition() < c.getCount())
					fetchContentValues();
			}
			((ViewPager) collection).addView(wv, 0);
			return wv;
		}
		
		/**
		 * The page is blanked and removed before destroy; from then on the SafeWebView ignores any
		 * load.
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			SafeWebView wv = (SafeWebView) view;
			wv.loadData("", "text/html", null);
			((ViewPager) collection).removeView((WebView) view);
			wv.destroy();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	 
		/**
		 * After each pager update, c and the fields are brought back in line with the pager's
		 * current item unless it is the loading page. Errors are reported silently with position,
		 * origin and feed details.
		 */
		@Override
		public void finishUpdate(View container) {
			try {
				if (!isLoadingView(position)){
					if (!c.moveToPosition(position)){
					}
					//In case we are out of sync with the viewpager, make sure the curreont item is the correct one
					c.moveToPosition(swipePager.getCurrentItem());
					if (!isLoadingView(c.getPosition()))
						fetchContentValues();
				}
			}
			catch (Exception e) {
				ErrorReporter.getInstance().putCustomData("Swipe-Home-this-position", Integer.toString(Home.this.position));
				ErrorReporter.getInstance().putCustomData("Swipe-getCurrentItem", Integer.toString(swipePager.getCurrentItem()));
				ErrorReporter.getInstance().putCustomData("Swipe-TriggredIn", "finishUpdate");
				ErrorReporter.getInstance().putCustomData("Swipe-origin", Integer.toString(origin));
				if (myUri != null) {
					ErrorReporter.getInstance().putCustomData("Swipe-Feed", myUri.toString());
				}
				ErrorReporter.getInstance().handleSilentException(e);
			}
		}
		
		@Override  
	    public int getItemPosition(Object object) {
			return super.getItemPosition(object);
	    }
	 
		/**
		 * Pager state is not saved, so restoreState has nothing to restore.
		 */
		@Override @Deprecated
		public void restoreState(Parcelable state, ClassLoader loader) {}
		
		@Override @Deprecated
		public Parcelable saveState() {	return null; }
	 
		@Override @Deprecated
		public void startUpdate(View container) {}
	}
   	
    /**
     * Runs when app preferences change. It requeries with the filter OR the current post_id so the
     * post being read survives the filter, then finds that post to keep its position. When it is
     * missing or the result is empty, it falls back to page 0, and the adapter is re-attached
     * either way.
     */
    private void refreshQueryAdapter() {
    	query = "app_type <= ? OR post_id = " + post_id;
		Cursor cursor = getContentResolver().query(myUri, null, 
				query, 
				((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), 
				"_id ASC");
		if (c != null) c.close();
		
		boolean success = false;
		// First try to find the post we want
		if (cursor.moveToFirst()) {
			do {
				// Hurray, right post
				if (cursor.getString(cursor.getColumnIndex("post_id")).equals(post_id)) {
					success = true;
					this.position = cursor.getPosition();
					this.numberOfDrips = cursor.getCount();
					c = cursor;
					break;
				}
			} while (cursor.moveToNext());
		} else {
			// See if we kept the empty filter
			query = null;
			this.numberOfDrips = cursor.getCount();
		}
		
		// In case any of these things happen, change to first post
		if (!success) {
			c = cursor;
			this.position = 0;
		}
		
		swipePager.setAdapter(swipeAdapter);
		swipePager.setCurrentItem(this.position);

    }
    
    /**
     * Plays the droplet sound once and tracks the logo tap.
     */
    public void onDripLogoClick(View v){
		SoundPlayer p = new SoundPlayer(this);
	    p.playOnce(R.raw.droplet_new);
	    SafeGoogleAnalyticsTracker.getInstance(Prireto.getContext()).trackEvent("Logo", "Drip Sound", "Drip", 1);
	}
    
    private Button mDownloadButton;
	/**
	 * Related apps of the current post, null until the first fetchContentValues. The download
	 * button is visible only when this list is non-empty.
	 */
	private ArrayList<AppsOfDripsProvider.Application> mApps;
	
	/**
	 * Set in onStart and cleared after the first handled page selection.
	 */
	protected boolean conversionPopupFlag;
	/**
	 * Reacts only to AppsPreferences updates, rebuilding the cursor so the new app-type filter
	 * applies.
	 */
	private UserData.OnDataUpdated onDataUpdated = new UserData.OnDataUpdated() {
		@Override
		public void dataUpdated(int key) {
			if (key == UserData.AppsPreferences) {
				refreshQueryAdapter();
			}		
		}
	};
}
