/*
 * Runs the Popular tab's list. Reaching the end of the list calls loadNextPage, whose thread runs
 * loadItemsStatic to store one feed page and then messages handler; the handler swaps in a fresh
 * cursor and starts a thumbnail pass. Page numbers, row counts, the end-of-feed flag and the
 * loading flag are static, so every instance shares them and they outlive the activity. Only one
 * page loads at a time.
 */
package prireto.google.nexus4;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Popular tab: the weekly (category 0), monthly (1) or highlights (2) drips, filled page by
 * page from the "site_name" feed into that category's table. Drip.pop_bar switches between them.
 */
public class Categories extends ListActivity {
	/**
	 * Shared by the three categories: a page that ends the feed sets it, and it is cleared when a
	 * list is shown again or a stale page arrives.
	 */
	public static boolean no_more_items=false;
	public static ArrayList<FollowThumsDownTask> downloadTasks = new ArrayList<FollowThumsDownTask>();
	private static final Uri[] uris = {ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI,
		ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI, ArticlesContentProvider.HIGHLIGHTS_ARTICLES_CONTENT_URI};
	private static final String[] tables = {ArticlesDatabase.TABLE_WEEKLY_ARTICLES,
		ArticlesDatabase.TABLE_MONTHLY_ARTICLES, ArticlesDatabase.TABLE_HIGHLIGHTS_ARTICLES};
	private static final int[] barIds = {R.id.weekly, R.id.monthly, R.id.highlights};
	// The next page to load and the rows stored, per category.
	private static int[] page = {1, 1, 1};
	private static int[] count_items = {0, 0, 0};
	/**
	 * Set by loadNextPage before its thread starts and cleared only in handler, so at most one
	 * page loads at a time across all instances.
	 */
	private static AtomicBoolean loadingMoreItems = new AtomicBoolean(false);

	private int category;
	private String site_name;
	/**
	 * The totalItemCount that last started a load. With 20 rows plus the footer the count is 21,
	 * and staying at the end loads nothing more until rows change that count.
	 */
	private int lastTriggerCount=-1;
	public ICSListView tabLay;
	public RTLAdapter tabAdapter;
	View footerLoading;

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		// lastTriggerCount changes only when loadNextPage really started, so a trigger refused
		// during a running load comes back on the next scroll.
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The end of the list starts the next page once for each length the list reaches.
			if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != lastTriggerCount && loadNextPage())
				lastTriggerCount = totalItemCount;
		}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.arg1 is the category whose page was stored; the flag is cleared first so that
			// the loadNextPage call below can start.
			loadingMoreItems.set(false);
			// A page of the list shown before a switch (msg.arg1) gives way to the shown list.
			if (msg.arg1 != category) {
				// The stale page may have set the end flag, so the flag is cleared before the
				// shown category's page loads.
				no_more_items = false;
				loadNextPage();
				return;
			}
			// changeCursor closes the previous cursor, so each page leaves one open query, not one
			// more.
			tabAdapter.changeCursor(query());
			if (no_more_items) tabLay.removeFooterView(footerLoading);
			// Each stored page starts another thumbnail pass over the whole shown table, and the
			// task is kept in downloadTasks.
			downloadTasks.add((FollowThumsDownTask) new FollowThumsDownTask().execute());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tabLay = (ICSListView) getListView();
		footerLoading = LayoutInflater.from(this).inflate(R.layout.loaditems, null);
		footerLoading.setClickable(false);
		showCategory(getIntent());
		tabLay.setOnScrollListener(scrollListener);
	}

	/**
	 * Shows the list of the intent's "category" and loads its feed from the first page.
	 */
	void showCategory(Intent intent) {
		setIntent(intent);
		category = intent.getIntExtra("category", 0);
		site_name = intent.getStringExtra("site_name");
		// Page 1 makes the next load replace this category's table instead of appending to it.
		page[category] = 1;
		no_more_items = false;
		lastTriggerCount = -1;
		// Removing the footer first keeps exactly one footer when the bar switches between lists.
		tabLay.removeFooterView(footerLoading);
		tabLay.addFooterView(footerLoading);
		tabAdapter = new RTLAdapter(getBaseContext(), R.layout.item, query(), new String[] { "_id" ,"item", "post_date","desc","fileName"}, new int[] {R.id.excerpt, R.id.date, R.id.description });
		tabLay.setAdapter(tabAdapter);
		loadNextPage();
	}

	private Cursor query() {
		// Keeps rows whose app_type is at most the user's filter value, in _id order, which is the
		// order the rows were inserted; a click's position counts rows of this same query.
		return getContentResolver().query(uris[category], null, "app_type <= ?",
				((UserAppsPreferencesData)UserData.getInstance().getUserData(UserData.AppsPreferences)).getFilter(), "_id ASC");
	}

	/**
	 * Starts loading the next page in the background unless the feed has ended or a load runs.
	 */
	private boolean loadNextPage() {
		if (no_more_items || !loadingMoreItems.compareAndSet(false, true)) return false;
		// Category and URL are copied now, so a switch during the load still stores this page in
		// the table it was asked for and reports that category.
		final int cat = category;
		final String url = site_name;
		new Thread(null, new Runnable() {
			public void run() {
				loadItemsStatic(getApplicationContext(), cat, url);
				handler.sendMessage(handler.obtainMessage(0, cat, 0));
			}
		}, "CategoriesBackgroundThread").start();
		return true;
	}

	/**
	 * Loads the next page of the feed at url into the table of category, by the item rules of
	 * Lead.loadItems: the first page replaces the table, and a page shorter than the popular
	 * page size (or the row limit) ends the feed.
	 */
	public static synchronized void loadItemsStatic(Context appContext, int category, String url) {
		// Synchronized, so two calls never read and advance page[category] together. When offline
		// nothing is stored, but the caller's message still clears the loading flag.
		if (!splash.testConnectivity(appContext)) return;
		String feed;
		try {
			feed = new serverCom().getAns(url + "&page=" + page[category], "", "");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// A cut-off answer without </rss> is dropped whole, and the page does not advance.
		if (feed.equalsIgnoreCase("No RSS feed seems to be available in the URL which was entered, please try again.") || feed.indexOf("</rss>") == -1) return;
		String[] raw_items = Lead.splitter(Lead.validator(feed), "<item>");
		// Piece 0 is the text before the first <item>, so a page of 10 items splits into 11 pieces
		// and limit is 10.
		int limit = raw_items.length - 1;
		// An empty first page keeps the old rows instead of clearing the list.
		if (page[category] == 1 && limit > 0) {
			appContext.getContentResolver().delete(uris[category], null, null);
			count_items[category] = 0;
		}
		int bound = 0;
		try {
			bound = Integer.parseInt(splash.pop_feed_item);
		} catch (NumberFormatException nfe) {
		}
		// With a page size of 20, a page of 12 items ends the feed; an unreadable or zero size
		// ends it after this page.
		if (limit < bound || bound == 0) no_more_items = true;
		AppsOfDripsProvider adi = new AppsOfDripsProvider();
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		Lead.parseItems(appContext, raw_items, limit, uris[category], adi, rows);
		SQLiteDatabase db = (new ArticlesDatabase(appContext)).getWritableDatabase();
		// The page's rows and the queue of adi are written in one transaction, so they are
		// committed together.
		db.beginTransaction();
		for (ContentValues row : rows) {
			// Only the latest table has the widget column.
			row.remove("widget");
			db.insert(tables[category], null, row);
		}
		adi.insertQueue(db);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		count_items[category] += rows.size();
		// Lead.max_num_items caps a category's stored rows; reaching it ends the feed like a short
		// page.
		if (count_items[category] >= Lead.max_num_items) no_more_items = true;
		// The page advances only after rows were stored, so every early return asks for the same
		// page next time.
		page[category]++;
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// The loading footer has id -1.
		if (id == -1) return;
		Intent i = new Intent().setClass(getApplicationContext(), Home.class);
		i.putExtra("position", position);
		i.putExtra("tab_url_name", site_name);
		i.setData(uris[category]);
		startActivity(i);
		splash.articlesViewed = splash.articlesViewed + 1;
	}

	@Override
	public void onResume() {
		super.onResume();
		// pop_bar belongs to Drip and Deals hides it, so each resume shows it again and points its
		// buttons at this activity.
		Drip.pop_bar.setVisibility(View.VISIBLE);
		// The bar's views switch to the Weekly, Monthly and Highlights intents Drip keeps after its tabs.
		for (int k = 0; k < barIds.length; k++) {
			final Intent intent = Drip.tabs.get(Drip.TAB_BORDER + k).getIntent();
			Drip.pop_bar.findViewById(barIds[k]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showCategory(intent);
				}
			});
		}
		if (Drip.dialog != null) Drip.dialog.hide();
	}

	/**
	 * Downloads the thumbnails of the shown category's drips, redrawing the list as each arrives.
	 * downloadMan skips those already stored from the same URL.
	 */
	public class FollowThumsDownTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... args) {
			// category is read when the task runs, so after a switch it downloads for the list now
			// shown. A thumb_url of "none", in any case, has no image.
			Cursor t = getContentResolver().query(uris[category], new String[]{"thumb_url", "fileName"}, null, null, "_id ASC");
			downloadMan dm = new downloadMan();
			while (!isCancelled() && t.moveToNext()) {
				if (t.getString(0).equalsIgnoreCase("none")) continue;
				dm.DownloadFromUrl(t.getString(0), t.getString(1), Categories.this);
				publishProgress();
			}
			t.close();
			return null;
		}

		/**
		 * Runs on the main thread after each file, so rows rebind and RTLAdapter finds the new
		 * image.
		 */
		protected void onProgressUpdate(Void... progress) {
			tabAdapter.notifyDataSetChanged();
		}
	}
}
