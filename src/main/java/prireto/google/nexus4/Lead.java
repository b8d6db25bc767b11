/*
 * Shows the latest-articles list, whose rows come from a content provider table filtered by the
 * user's app_type preference, and fetches more feed pages as the user scrolls to the bottom.
 * Reaching the end of the list starts a background thread running loadItems. It downloads one feed
 * page, splits it into <item> blocks, turns each new item into a row through parseItems, inserts
 * the rows in one transaction and records the first and last row ids. The handler then requeries
 * the cursor and starts a ThumsDownTask over that id range, which downloads thumbnails and
 * rebuilds the adapter while keeping the scroll position. Paging state (page, actual_page, first,
 * last, no_more_items, count_items) is static and shared by every instance; onDestroy resets page,
 * actual_page, first and last.
 */
package prireto.google.nexus4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ErrorReporter;

public class Lead extends ListActivity {
	/**
	 * Set when a load starts, to the last visible index plus two; when the visible end later
	 * equals it and no load is running, a page view is tracked and it goes back to 0.
	 */
	private int track_pagination=0;
	/**
	 * Once count_items reaches this, loadItems sets no_more_items, so no more pages are requested.
	 */
	public static final int max_num_items = 250;
	/**
	 * Rows inserted since the table was last wiped; reset to 0 when page 1 or a redownload clears
	 * the table. onCreate also checks it to decide whether the banner footer is added.
	 */
	public static int count_items=0;
	/**
	 * Next feed page to request; onCreate sets it to 2, so the first scroll load asks for page 2,
	 * and loadItems increments it after each load that is not a redownload.
	 */
	public static int page=1; 
	/**
	 * Page number sent with page-view tracking; set to page-1 once the user scrolls into a newly
	 * loaded page.
	 */
	public static int actual_page=1;
	
	private Handler notificationListHandler;
	private Runnable updateSeenActiclesRunnable;
	/**
	 * Delay in milliseconds before the post ids seen at start are stored.
	 */
	public static final int pospone_seen_drips_update = 7000;
	
	/**
	 * Keeps page loads from overlapping: the scroll listener sets it with compareAndSet, and the
	 * handler clears it after refilling the list; onPause clears it too.
	 */
	public static AtomicBoolean loadingMoreItems = new AtomicBoolean(false);
	/**
	 * Set when a page returns fewer items than requested or when count_items reaches
	 * max_num_items; it stops further loads and causes the loading footer to be removed.
	 */
	public static boolean no_more_items=false;
	/**
	 * first and last hold the _id range of the rows inserted by the latest loadItems; the defaults
	 * 0 and 999999 make a thumbnail task cover the whole table.
	 */
	private static String first="0";
	private static String last ="999999";
	public static UrlQuerySanitizer utils=new UrlQuerySanitizer();
	public ICSListView tabLay;
	public RTLAdapter tabAdapter;
	public static String site_name;
	private downloadMan dm;
	public serverCom scom = new serverCom();
	Cursor c;
	/**
	 * Number of <item> blocks in the last fetched page, which is the split parts minus the leading
	 * part before the first item.
	 */
	public static int current_batch_size;
	
	View footerLoading;
	/**
	 * Items of the last page that became rows after locale and duplicate filtering.
	 */
	public static int actually_filled;
	/**
	 * Thumbnail tasks still running; each removes itself when it finishes or is cancelled, and the
	 * exit dialog cancels all of them.
	 */
	public static ArrayList<ThumsDownTask> downloadTasks = new ArrayList<ThumsDownTask>();
	private Dialog rateDialog;
	/**
	 * Registered in onCreate and removed in onDestroy.
	 */
	private UserData.OnDataUpdated onDataUpdated=new UserData.OnDataUpdated(){
		@Override
		public void dataUpdated(int type) {
			// Only the apps preferences change the app_type filter, so only that key requeries the list.
			if (type==UserData.AppsPreferences){
				refreshTabAdapter();
			}
		}};

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
		    }
		};
	/**
	 * Starts loading the next page when the last row becomes visible.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		private int lastTotalItemCount=0;
		// Total count at which a load was last started, so the same end of list does not start a
		// second load; it is cleared when the total shrinks, for example after the adapter is
		// rebuilt with fewer rows.
		private int LastUpdateItemCount=0;
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			    if (lastTotalItemCount>totalItemCount) LastUpdateItemCount=0;
				lastTotalItemCount=totalItemCount;
				// Example: firstVisibleItem 15 and 6 visible of 21 gives 21 >= 21, so a load
				// starts unless one already started at a total of 21.
				if ((firstVisibleItem + visibleItemCount >= totalItemCount) && (totalItemCount!=LastUpdateItemCount))   {
		            if (!no_more_items) {
		            	// Only the caller that flips the flag from false to true starts the
		            	// thread, so two scroll events cannot start two loads.
		            	if ( loadingMoreItems.compareAndSet(false, true) ) {
		            		LastUpdateItemCount=totalItemCount;
		            		thr = new Thread(null, new ServiceWorker(), "LeadBackgroundThread");
		            		thr.start();
		            		// Spins the loading icon around its centre, 2050 degrees every 3
		            		// seconds, repeating without end, after a delay of 800 ms.
		            		RotateAnimation anim = new RotateAnimation(0.0f, 2050.0f , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
		            		anim.setInterpolator(new LinearInterpolator());
		            		anim.setRepeatCount(Animation.INFINITE);
		            		anim.setDuration(3000);
		            		anim.setStartOffset(800);
		            		ImageView spinner = (ImageView) findViewById(R.id.loading_icon);
		            		spinner.startAnimation(anim);
		            		// With the example above this is 15+6+2 = 23: the page view is tracked
		            		// once the visible end reaches row 23, two rows into the new page.
		            		track_pagination = firstVisibleItem + visibleItemCount+2;
		            	}
		            }	
		         }
				else if (track_pagination > 0 && (track_pagination == (firstVisibleItem + visibleItemCount)) && !loadingMoreItems.get()) {
			         	track_pagination=0;
			         	// loadItems has already incremented page, so page-1 is the page just
			         	// loaded.
			         	actual_page=page-1;
			         	new Thread() {
			         		@Override
			         		public synchronized void run() {
			         			UserDeviceData.UserDeviceInfo.DeviceInfo ui = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
		         			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(
		         					"/" + ui.FULL_PRODUCT_NAME + "/Latest/Page/" +actual_page);
			         		}
			         	}.start();
				}
		}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			 
		  }   
	};
	private Thread thr;
	
	/**
	 * Runs on the main thread after ServiceWorker finishes and also from onStart.
	 */
	Handler handler = new Handler() {
	@Override
	    public void handleMessage(Message msg) {
		ImageView spinner = null;
		try{
			spinner = (ImageView) findViewById(R.id.loading_icon);//this is used to let us know if we can proceed 
			//we stop it after finishing filling the list (page is loaded)
		}catch(Exception  e){}
		// When onCreate took the restart branch, tabLay and tabAdapter are null and the message is
		// ignored.
		if((spinner!=null) && (footerLoading!=null) && (tabLay!=null) && (loadingMoreItems!=null)
				&& (tabAdapter!=null)){ //make sure we are at the list page
	    	  	c.requery();//the rows of the new page were inserted past the cursor
	    	  	// Starts a thumbnail task for the first..last range of the rows just inserted.
	    	  	fillItems();
	    	  	spinner.setAnimation(null);//stop the spinner
	    		if (no_more_items) tabLay.removeFooterView(footerLoading);
	    		tabAdapter.notifyDataSetChanged();
	    		// Cleared last, so no new load can start before the list has been refilled.
	    		loadingMoreItems.set(false);
	    }
	}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("Prireto","Lead onCreate");
		
		// Without the online configuration the app is relaunched from its launch intent and this
		// activity finishes.
		if (splash.online_config==null){
			//restart from splash is required
			Intent i = getBaseContext().getPackageManager()
	                 .getLaunchIntentForPackage( getBaseContext().getPackageName() );
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			this.finish();
		} else {

			// Collects up to the first 20 valid post ids under the current filter, in _id order;
			// they are stored as seen after a delay.
			ArrayList<Integer> postIds = new ArrayList<Integer>();
			Cursor ep = getBaseContext().getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, new String[]{"post_id"}, 
	        		"app_type <= ?",((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), "_id ASC");
	    	page=2;
	    	actual_page=1;
	    	if (ep.moveToFirst()) do {
	     		try{
	    			int p=Integer.parseInt(ep.getString(ep.getColumnIndex("post_id")));
	    			postIds.add(p);
	    		} catch (NumberFormatException f)
	    		{
	    			//post_id might not be a valid number
	    		}
		     } while (postIds.size() < 20 && ep.moveToNext());
	    	ep.close();
	     	dm=new downloadMan();
	        // On a fresh start first and last hold their defaults, so this task covers every row
	        // already in the table.
	        downloadTasks.add((ThumsDownTask) new ThumsDownTask(first, last).execute(""));
	        // The window feature has to be requested before setContentView.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.main);
	        tabLay = (ICSListView) getListView();
	        site_name=getIntent().getExtras().getString("site_name");
	        LayoutInflater inflate = LayoutInflater.from(this);
	        footerLoading=inflate.inflate(R.layout.loaditems, null);
	        // Footers are added before setAdapter, which older Android versions require.
	        tabLay.addFooterView(footerLoading);
	        TextView t = (TextView) findViewById(R.id.loading_more);
	        t.setTypeface(Drip.font);
	        
	        footerLoading.setClickable(false);
	        // The banner footer is only added when banners are enabled and more than four items
	        // have been loaded.
	        if ((!splash.no_banner_atall) && (count_items>4)){
	        	View mAdv = inflate.inflate(R.layout.footer, null);
	        	tabLay.addFooterView(mAdv);
	        }
	        tabLay.requestLayout();
	        // Only rows whose app_type is at most the preference filter value are shown.
	        c=getBaseContext().getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null, "app_type <= ?",
	        		((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), "_id ASC");
	        tabAdapter = new RTLAdapter(getBaseContext(),R.layout.item, c, new String[] { "_id" ,"item", "post_date","desc","fileName"}, new int[] {R.id.excerpt, R.id.date, R.id.description });
	        tabLay.setAdapter(tabAdapter);
	        // If the last load already reached the end, the spinner footer is not shown at all.
	        if (no_more_items){
	        	tabLay.removeFooterView(footerLoading);
	        	tabAdapter.notifyDataSetChanged();
	        }
	        tabLay.setOnScrollListener(scrollListener);
	        updateSeenDripsDelayed(postIds,pospone_seen_drips_update);
	        UserData.getInstance().addDataListener(onDataUpdated);
		}//else
	}
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
	        
	        //the id is only used to skip non-article rows, the position is passed on
	        if (id!=-1){

	        		// Home gets the clicked position and the same table URI, so it can open the
	        		// matching row.
	        		Intent i=new Intent().setClass(getApplicationContext(),Home.class);
	        		i.putExtra("position", position);
	        		i.setData(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI);
	        		startActivity(i);
	        		// This counter feeds the rate dialog threshold in onRestart and is saved in
	        		// onDestroy.
	        		splash.articlesViewed=splash.articlesViewed+1;
	        }

	}
	/**
	 * Synchronized on the class, so only one page load runs at a time, whichever instance calls
	 * it.
	 */
	public static synchronized void loadItems(Context appContext,downloadMan dm,serverCom scom1,boolean redownload) {
		// Without connectivity nothing changes, not even no_more_items.
		if (splash.testConnectivity(appContext)) {
			PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
	        // A partial wake lock keeps the CPU running during the download and the insert; it is
	        // released on the IOException returns and at the end of both feed branches.
	        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lead");
	        wl.acquire();
			boolean is_error_with_apps = false;
			SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(appContext);
			String feedurl_forLog;
			UserDeviceData.UserDeviceInfo.DeviceInfo ui = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
			if (!redownload) {
				try {
					// Requests late_feed_item posts per page (20 by default) for the current page
					// number.
					splash.lead_feed = scom1.getAns(ui.BASE_FEED_URL+"?linkto=source&content=full&posts="+prefs.getInt("late_feed_item",20)+"&atts=true&page="+page, "", "");
					feedurl_forLog= ui.BASE_FEED_URL+"?linkto=source&content=full&posts="+prefs.getInt("late_feed_item",20)+"&atts=true&page="+page;
				} catch (IOException e) {
					e.printStackTrace();	
					wl.release();
					return;
				} 
			} else {
				try {
					// A redownload always fetches page 1 and does not advance page.
					splash.lead_feed = scom1.getAns(ui.BASE_FEED_URL+"?linkto=source&content=full&posts="+prefs.getInt("late_feed_item",20)+"&atts=true&page=1", "", "");
					feedurl_forLog= ui.BASE_FEED_URL+"?linkto=source&content=full&posts="+prefs.getInt("late_feed_item",20)+"&atts=true&page=1";
				} catch (IOException e) {
					e.printStackTrace();
					wl.release();
					return;
				}
			}
			
			// The response is accepted only if it is not that error text and contains a closing
			// rss tag; otherwise lead_feed is set to null and nothing is stored.
			if ((!splash.lead_feed.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again."))  && (splash.lead_feed.indexOf("</rss>")!=-1)) 
			{
	    		//start parsing the XML into items
	    		splash.lead_feed=validator(splash.lead_feed);
	    		// Part 0 is the channel header before the first item, so three items give four
	    		// parts and current_batch_size 3.
	    		String[] raw_items=splitter(splash.lead_feed,"<item>");
	    		
	    		current_batch_size=raw_items.length-1;
	    		final int limit=current_batch_size;
	    		
	    		AppsOfDripsProvider adi = new AppsOfDripsProvider();
	    		// The tables are wiped only when this is page 1 or a redownload and the page has
	    		// items, so an empty page keeps the old rows.
	    		if ((page==1 || redownload) && current_batch_size>0){
	    			//first time - teardown the existing database and build a new one
	    			SQLiteDatabase db = (new ArticlesDatabase(appContext)).getWritableDatabase();
	    			try{
	    				appContext.getContentResolver().delete(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null, null);
	    				adi.clearTable(db);
					} catch (Exception e) {
	    				
					} finally {
			    		db.close();
					}
	    			count_items=0;
	    		}
	    		int bound=0;
				try {
					bound = prefs.getInt("late_feed_item",20);
	    		} catch(NumberFormatException nfe) {
	    			System.out.println("Could not parse " + nfe);
	    		}
				// Example: asking for 20 and getting 12 means the feed has no more items; a bound
				// of 0 also ends paging.
				if (!redownload && ((limit<bound) || bound==0)) no_more_items=true; //we finished all the newest items, no need to pull further
	    		actually_filled=0;
	    		ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
	    		is_error_with_apps=parseItems(appContext, raw_items, limit, ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, adi, contentValuesList);
	    		
	    		if (is_error_with_apps){
	    			ErrorReporter.getInstance().putCustomData("apps tag missing url:", feedurl_forLog);
	    			ErrorReporter.getInstance().handleSilentException(new Exception("apps tag missing"));
	    		}
	    		
	    		//fill everything here in one transaction
	    		SQLiteDatabase db = (new ArticlesDatabase(appContext)).getWritableDatabase();
	    		// All rows and the queued apps go into one transaction, so the list never shows
	    		// half a page.
	    		db.beginTransaction();
	    		boolean isFirst=true;
		    	for (ContentValues value : contentValuesList) {
		    		// insert returns the new row id; the first and last ids of the batch become
		    		// the range for the next thumbnail task. With no rows, first and last keep
		    		// their previous values.
		    		String rowID=Long.toString(db.insert("latest_articles", null, value));	
		    		if (isFirst) {
		    			first=rowID;
		    			isFirst=false;
		    		}
		    		last=rowID;
		    		count_items++;
		    	}
		    	// The apps queued by parseItems are written in the same transaction.
		    	adi.insertQueue(db); //upload the apps of drips to the database
				db.setTransactionSuccessful();
			    db.endTransaction();
				db.close();
				if (count_items>=max_num_items) no_more_items=true;
	    		// Only normal pages advance the page number.
	    		if (!redownload) page++;
	    		wl.release();
			} else {
				wl.release();
				splash.lead_feed =null; 
			}
		}
	}
	/**
	 * Turns the items raw_items[1..limit] of a feed page into rows for the table of uri (already
	 * stored post ids are looked up there). Returns true when an item has no apps type.
	 */
	static boolean parseItems(Context appContext, String[] raw_items, int limit, Uri uri, AppsOfDripsProvider adi, ArrayList<ContentValues> contentValuesList) {
		boolean is_error_with_apps = false;
	    		// Index i+1 is read because raw_items[0] is the text before the first item.
	    		for (int i=0;i<limit;i++)   
	    		{
	    			// A comma-separated locale list limits the item to those locales; the item is
	    			// skipped if the user's locale is not listed or the check throws.
	    			if (raw_items[i+1].indexOf("<locale>")!=-1) {
	    				String fetched_locale=raw_items[i+1].substring(raw_items[i+1].indexOf("<locale>")+8,raw_items[i+1].indexOf("</locale>"));
	    				try{
	    					String [] listOfAllowedLocations = fetched_locale.split(",");
	    					if (!((UserLocaleData)UserData.getInstance().getUserData(UserData.Locale)).isInLocale(listOfAllowedLocations)) continue;
	    				} catch (Exception e)
	    				{
	    					//an error occured while checking the locale, skipping the item
	    					continue;
	    				}
	    			}

	    			// Each start offset is the opening tag's length, for example 7 for <title>, so
	    			// only the text between the tags is kept.
	    			String fetched_item=raw_items[i+1].substring(raw_items[i+1].indexOf("<title>")+7,raw_items[i+1].indexOf("</title>"));
	    			String fetched_link=raw_items[i+1].substring(raw_items[i+1].indexOf("<link>")+6,raw_items[i+1].indexOf("</link>"));
	    			String fetched_post_date=raw_items[i+1].substring(raw_items[i+1].indexOf("<pubDate>")+9,raw_items[i+1].indexOf("</pubDate>"));
	    			// Description and content also drop the last three characters before the
	    			// closing tag.
	    			String fetched_desc=raw_items[i+1].substring(raw_items[i+1].indexOf("<description>")+13,raw_items[i+1].indexOf("</description>")-3);
	    			String fetched_data_encoded=raw_items[i+1].substring(raw_items[i+1].indexOf("<content:encoded>")+17,raw_items[i+1].indexOf("</content:encoded>")-3);
	    			String fetched_post_id=raw_items[i+1].substring(raw_items[i+1].indexOf("<post_id>")+9,raw_items[i+1].indexOf("</post_id>"));
	    			Cursor d = null;
	    			try {
            			// Items whose post_id already has a row are skipped; if the lookup throws
            			// an SQLiteException the item is kept.
            			d=appContext.getContentResolver().query(uri, new String[]{"_id"}, "post_id = ?", new String[]{fetched_post_id}, null); 
            			if ((d!=null) && (d.getCount()>0)) continue;
					} catch (SQLiteException e) {
					
					}
					finally
					{
						if (d!=null) d.close();
					}
	    			String fetched_post_link=raw_items[i+1].substring(raw_items[i+1].indexOf("<post_link>")+11,raw_items[i+1].indexOf("</post_link>"));
	    			String fetched_thumb_url=raw_items[i+1].substring(raw_items[i+1].indexOf("<thumbnail>")+11,raw_items[i+1].indexOf("</thumbnail>"));
	    			
	    			try{
	    				// Each <app ... package="X" ...>Y</app> element queues an entry with the
	    				// post id, the text Y and the package X.
	    				Pattern pattern = Pattern.compile("<app[^>]*package[ ]*=[ ]*\"(.*?)\"[^>]*>(.*?)</app>");
            		    Matcher matcher = pattern.matcher(raw_items[i+1]);

            		    while (matcher.find()) {
            		    	adi.insertIntoQueue(fetched_post_id, matcher.group(2), matcher.group(1));
            		    }	
	    			}catch(Exception e){
	    				
	    			}
	    			
	    			String fetched_post_credit="";
	    			// The credit reads "author, source" when an author tag is present, otherwise
	    			// just the source.
	    			if (raw_items[i+1].indexOf("<article_author>")>0) fetched_post_credit=raw_items[i+1].substring(raw_items[i+1].indexOf("<article_author>")+16,raw_items[i+1].indexOf("</article_author>"))+", ";
	    			else fetched_post_credit="";
	    			fetched_post_credit+=raw_items[i+1].substring(raw_items[i+1].indexOf("<article_source>")+16,raw_items[i+1].indexOf("</article_source>"));
	    			
	    			//Constructing a valid link to image on phone
	    			String fetched_file_name;
	    			// The local name comes from the post id: post 42 with a .png URL becomes
	    			// "42.png", any other URL "42.jpg", and "none" becomes "None".
	    			if (fetched_thumb_url.equalsIgnoreCase("none")) fetched_file_name="None";
	    			else if (fetched_thumb_url.endsWith(".png")) 
	    				fetched_file_name=fetched_post_id+".png";
	    			else 
	    				fetched_file_name=fetched_post_id+".jpg"; 
	    			// With the caching proxy on, the original URL is URL-encoded and passed as a
	    			// parameter to a resizing service at width 140.
	    			if (!fetched_thumb_url.equalsIgnoreCase("none") && splash.use_caching_proxy) fetched_thumb_url="http://thumb-resizer.example/s/140/?url="+URLEncoder.encode(fetched_thumb_url);
	    			
	    			// widget and flag stay 0 when their tag is missing or not a number.
	    			int isWidget = 0;
	    			if (raw_items[i+1].indexOf("<widget>")!=-1){
	    			String s=raw_items[i+1].substring(raw_items[i+1].indexOf("<widget>")+8,raw_items[i+1].indexOf("</widget>"));
	    				try{
	    					isWidget=Integer.parseInt(s);
	    				} catch(NumberFormatException nfe){
	    					
	    				}
	    			}
	    			int flag=0;
	    			if (raw_items[i+1].indexOf("<post_flag>")!=-1){
	    				String s=raw_items[i+1].substring(raw_items[i+1].indexOf("<post_flag>")+11,raw_items[i+1].indexOf("</post_flag>"));
	    				try{
	    					flag=Integer.parseInt(s);
	    				} catch(NumberFormatException nfe){
		    					
		    		    }
	    			}
	    			int app_type=0;
	    			// "<apps type=" is 11 characters, so +12 also skips the opening quote and the
	    			// -1 drops the closing quote: <apps type="2"> yields "2".
	    			int app_type_loc=raw_items[i+1].indexOf("<apps type=");
	    			if (app_type_loc!=-1){
	    				String appTypeString=raw_items[i+1].substring(app_type_loc+12,raw_items[i+1].indexOf(">",app_type_loc)-1);
	    				try {
	    					app_type=Integer.parseInt(appTypeString);
	    				} catch (NumberFormatException nfe)
	    				{
	    					
	    				}
	    			} else {
	    				//no app type, we need to report that 
	    				is_error_with_apps=true;
	    			}
	    			// Room for the 13 columns written below.
	    			ContentValues cv = new ContentValues(13);
		    		cv.put("link", fetched_link);
		    		cv.put("desc", fetched_desc);
		    		cv.put("data_encoded", fetched_data_encoded);
		    		cv.put("item", fetched_item);
		    		cv.put("fileName",fetched_file_name);
		    		cv.put("post_id",fetched_post_id);
		    		cv.put("post_link",fetched_post_link);
		    		cv.put("post_date",fetched_post_date);
		    		cv.put("thumb_url",fetched_thumb_url);
		    		cv.put("post_credit",fetched_post_credit);
		    		cv.put("flag",flag);
		    		cv.put("widget",isWidget);
		    		cv.put("app_type",app_type);
		    		contentValuesList.add(cv);
		    		actually_filled++;
	    		}
		return is_error_with_apps;
	}
	/**
	 * Starts a thumbnail task for the range of the rows inserted last.
	 */
	void fillItems(){
		downloadTasks.add((ThumsDownTask) new ThumsDownTask(first, last).execute(""));
	}
	/**
	 * String.split takes a regex; "<item>" has no special characters, so it splits on the literal
	 * tag.
	 */
	public static String[] splitter(String in, String delim){
		return in.split(delim);
	}
	public static String validator(String in){
		// Order matters. "&amp;#39;" is replaced before "&amp;", and "&lt;"/"&gt;" come after it,
		// so "&amp;lt;" ends up as "<". Entity-decoded markup becomes real tags before the item
		// split and tag search.
		return in.replaceAll("&#039;", "'").replaceAll("&#39;", "'").replaceAll("&#8217;", "'").replaceAll("&amp#039;", "'").replaceAll("&amp;#39;", "'").replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"").replaceAll("&#8220;", "\"").replaceAll("&#8221;", "\"").replaceAll("&#8211;", "-").replaceAll("&#160;", " ").replaceAll("\n", "").replaceAll("\t", "").replaceAll("&#187;", "...").replaceAll("&#8212;","-").replaceAll("&#163;","\u00a3").replaceAll("&#37;","%").replaceAll("&#36;","\\$").replaceAll("&#35;","#").replaceAll("&#34;","\"").replaceAll("&#33;","!").replaceAll("%E2%80%93","\u2013").replaceAll("\u00e2\u0080\u0093","\u2013").replaceAll("\u00e2\u0080\u0099","'").replaceAll("&#8216;","\u2018").replaceAll("&#8230;","...").replaceAll("&nbsp;"," ").trim();

	}
	/**
	 * Runs loadItems on a background thread and then always messages the handler, whether or not a
	 * page was added, so loadingMoreItems gets cleared.
	 */
	class ServiceWorker implements Runnable {
	    public void run() {
	    	loadItems(Lead.this,dm,scom,false); 
	        handler.sendMessage(handler.obtainMessage());
	    }
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	@Override
	public void onDestroy(){
		if (onDataUpdated !=null) UserData.getInstance().removeDataListener(onDataUpdated);
		super.onDestroy();
		// Resetting first and last makes the next thumbnail task cover the whole table.
		page=1;
		actual_page=1;
		first="0";
		last="999999";
		if (c!=null) c.close();
		// The articles-viewed count is saved so the rate check can use it later.
		if (splash.articlesViewed!=null && splash.articlesViewed>0) 
		{
			Settings articleViewsSettings=new Settings("ArticlesViewsCounter");
			articleViewsSettings.WriteSettings(this, splash.articlesViewed.toString());
		}
		// Drops the pending write of seen post ids if it has not run yet.
		cancelUpdateSeenDrips();
		if (rateDialog!=null){
			rateDialog.dismiss();
			rateDialog=null;
		}
	}
	@Override
	public void onStart(){
		super.onStart();
		try{
			// Makes the handler requery and refresh the list each time the activity becomes
			// visible.
			handler.sendMessage(handler.obtainMessage());
		} catch(Exception ex){//our handler might not be set at this stage
			
		}
	}
	@Override
	public void onRestart(){
		super.onRestart();
		// Rebuilds the environment and online configuration if they are gone.
		if (splash.online_config==null){
			splash.setEnvironment(this, true,getApplicationContext());
			splash.setOnline(this, scom, false,false);
		}	
		//--Rater--//
		UserStatsData usi = ((UserStatsData)UserData.getInstance().getUserData(UserData.Stats,false));
		UserStatsData.UserStatsInfo.StatsInfo si = usi.getData();
    	// Seconds since install; 24*60*60 = 86400 means the app must be installed more than one
    	// day.
    	long deltaInstallTime = (System.currentTimeMillis()/1000)-si.mInstallTime;
    	if ((splash.rateAction>3) && (si.mVisitCount>1) && (splash.articlesViewed>=splash.rateAppThreshold) && (deltaInstallTime>(24*60*60))){
    		Settings rateSettings= new Settings("AppRated");
    		// Setting rateAction to 3 and saving it makes the first condition false from now on.
    		splash.rateAction=3; //we don't want the dialog to pop-up again
    		rateSettings.WriteSettings(this, "3");
    		if (splash.resources==null) splash.resources=getResources();
    		rateDialog=splash.createRateDialog(0,this,getAppVersion(),getApplicationContext());
    		Handler handler = new Handler();
       	    // The dialog shows after one second unless onDestroy has dismissed it and set it to
       	    // null.
       	    handler.postDelayed(new Runnable() {
       	         public void run() {
       	             if (rateDialog!=null){
       	            	rateDialog.show();
       	             }
       	        }
       	    }, 1000);
    		
    	}
	}
	/**
	 * Closes the old cursor and builds a new one with the current filter, so a changed app_type
	 * preference changes the list.
	 */
	private void refreshTabAdapter(){
		c.close();
		c=getBaseContext().getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null, "app_type <= ?",
        		((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), "_id ASC");
		tabAdapter = new RTLAdapter(getBaseContext(),R.layout.item, c, new String[] { "_id" ,"item", "post_date","desc","fileName"}, new int[] {R.id.excerpt, R.id.date, R.id.description });
		tabLay.setAdapter(tabAdapter);
		tabAdapter.notifyDataSetChanged();
        tabLay.invalidateViews();
	}
	@Override
	public void onResume() {
		Drip.pop_bar.setVisibility(View.GONE);
		//-----static google analytics ----//
		SafeGoogleAnalyticsTracker.getInstance(getApplicationContext());
		UserDeviceData.UserDeviceInfo.DeviceInfo ui = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
		// Page 1 is tracked as the plain Latest path and later pages with their number.
		if (actual_page>1) {
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(
		 			"/" + ui.FULL_PRODUCT_NAME + "/Latest/Page/" +actual_page);
		}
		else {
			SafeGoogleAnalyticsTracker.getInstance(getApplicationContext()).trackPageView(
			 			"/" + ui.FULL_PRODUCT_NAME + "/Latest");
		}
		super.onResume();
		if (Drip.dialog!=null) Drip.dialog.hide();
	}
	@Override
	public void onPause(){
		super.onPause();
		// Lets the next scroll start a load again after returning to the activity.
		loadingMoreItems.set(false);
	}
	/**
	 * Returns the versionName from the package manager, or "Error" if the lookup fails.
	 */
	String getAppVersion(){
		PackageManager pm = getPackageManager();
    	String currentVersionName="Error";
    	try{
    		PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
    		currentVersionName=pi.versionName;
    		
    	} catch(Exception e_){
    		
    	}
    	return currentVersionName;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled=false;
		// Back asks for confirmation; OK cancels every thumbnail task of this list and of
		// Categories, finishes the activity and moves the task to the background.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			new AlertDialog.Builder(this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle("Exit")
	        .setMessage("Are you sure you want to leave?")
	        .setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog, int which) {
	            	for (ThumsDownTask dt : downloadTasks){
	                    dt.cancel(true);
	                }
	            	for (Categories.FollowThumsDownTask dt : Categories.downloadTasks){
	                    dt.cancel(true);
	                }
	                finish();
	        		moveTaskToBack(true);
	            }
	        }).show();
			handled=true;
		}
		if (!handled) handled= super.onKeyDown(keyCode, event);
		return handled;
	}
	/**
	 * Downloads the thumbnails of the articles whose _id is between first and last.
	 * @param ctx
	 * @param first - minimal _id
	 * @param last - maximal _id (included)
	 * @param uri - parent URI
	 */
	public static void downloadThumbnailsForMe(Context ctx,int first,int last,Uri uri) {
		// Starts one thread per row whose thumb_url is not "none"; each thread gets its own copies
		// of the values, so the cursor can be closed right after the loop.
		Cursor c=ctx.getContentResolver().query(uri, new String[]{"thumb_url","fileName"}, 
				"_id >= " +  String.valueOf(first) + " AND _id <= " + String.valueOf(last), 
				null, "_id ASC");
		final downloadMan dm = new downloadMan();
		if (c.moveToFirst()) do{
    		final String thumb_url=c.getString(c.getColumnIndex("thumb_url"));
    		final String fileName=c.getString(c.getColumnIndex("fileName"));
    		if (!thumb_url.equalsIgnoreCase("none")){
    			final Context insideCtx=ctx;
    			new Thread() {
                	public void run() {
                 		dm.DownloadFromUrl(thumb_url, fileName,insideCtx);
                 	 }
               }.start();
    		}
    	}while (c.moveToNext());

		c.close();
	}
	/**
	 * Downloads the thumbnails for the _id range given at creation, then rebuilds the adapter on
	 * the main thread.
	 */
	public class ThumsDownTask extends AsyncTask<String, Integer, Object>{
		private String from_thumb;
		private String to_thumb;
		public ThumsDownTask(String first, String last) {
			from_thumb=first;
			to_thumb=last;
		}
	     protected Void doInBackground(String... args) {
	    	 if (!isCancelled()) {
	    		 try{
	        		 // The query reads the range stored when the task was made.
	        		 Cursor c=getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, new String[]{"thumb_url","fileName"}, 
	        	    			"_id >= " +  from_thumb + " AND _id <= " + to_thumb, 
	        	    			null, "_id ASC");
	        		 final downloadMan dm = new downloadMan();
	        		 if (c.moveToFirst()) do{
	        			 if (isCancelled()) break;
	        			 final String thumb_url=c.getString(c.getColumnIndex("thumb_url"));
	        			 final String fileName=c.getString(c.getColumnIndex("fileName"));
	        			 if (!thumb_url.equalsIgnoreCase("none")){
	        				 // Each thumbnail gets its own thread; publishProgress makes
	        				 // onProgressUpdate redraw the list on the main thread as each file
	        				 // arrives.
	        				 new Thread() {
	        					 public void run() {
	        						 dm.DownloadFromUrl(thumb_url, fileName,Lead.this);
	        						 //updating the gui.. this may leak into the activity life cycle
	        						 publishProgress(0);
	        					 }
	        				 }.start();
	        			 }
	        		 }while (c.moveToNext());
	        		 c.close();
	    		 }catch (Exception e){
	    			 e.printStackTrace();
	    		 }
	    	 }
	         return null;
	     }

	     protected void onProgressUpdate(Integer ... progress) {
	    	 tabAdapter.notifyDataSetChanged();
         }
	     /**
	      * Rebuilds the adapter from the activity's current cursor and restores the scroll state;
	      * if no saved state exists, it returns to the first visible position.
	      */
	     protected void onPostExecute(Object result) {
	    	 downloadTasks.remove(this);
	    	 tabAdapter = new RTLAdapter(getBaseContext(),R.layout.item, c, new String[] { "_id" ,"item", "post_date","desc","fileName"}, new int[] {R.id.excerpt, R.id.date, R.id.description });
	    	 int currLoc=0;
	    	 Parcelable state=tabLay.onSaveInstanceState();
	    	if (state==null) currLoc = tabLay.getFirstVisiblePosition();
	        tabLay.requestLayout();
	         tabLay.setAdapter(tabAdapter);
	         tabAdapter.notifyDataSetInvalidated();
	         if (state!=null) tabLay.onRestoreInstanceState(state);
	         else tabLay.setSelection(currLoc);
	     }
	     
	     /**
	      * Removed from the list when cancelled too, so downloadTasks only holds running tasks.
	      */
	     protected void onCancelled (Object result) {
	    	 downloadTasks.remove(this);
	     }
	 }
	/**
	 * Posts the write of the post ids to the list file after the delay, on a handler of the main
	 * thread.
	 */
	private void updateSeenDripsDelayed(final ArrayList<Integer> postIds,int delay){
		updateSeenActiclesRunnable = new Runnable() {
	        @Override
	        public void run() {
	        	PostIdList.storeList(Lead.this, postIds, "latest_articles.txt");
	        }
		};
		notificationListHandler= new Handler();
		notificationListHandler.postDelayed(updateSeenActiclesRunnable, delay);
	}
	/**
	 * Does nothing when no write was scheduled, for example after the restart branch in onCreate.
	 */
	private void cancelUpdateSeenDrips(){
		if (updateSeenActiclesRunnable!= null && notificationListHandler != null) {
	        notificationListHandler.removeCallbacks(updateSeenActiclesRunnable);
	    }
	}
}
