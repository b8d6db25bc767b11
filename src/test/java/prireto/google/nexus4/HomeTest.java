/*
 * Tests Home, the pager that shows one drip per page. Home is opened with a content URI, a start
 * position and, optionally, the tab's feed URL, as list row clicks open it. Rows are either
 * inserted straight into the provider with drip() or downloaded through splash or Categories. The
 * tests read the pager's WebViews, the intents Home starts and the share text. Home and Categories
 * keep static flags that survive between tests, so setUp clears some by reflection and tests set
 * no_more_items to decide whether a next page is fetched. Every opened Home is recorded so that
 * the After method can wait out its downloads.
 */
package prireto.google.nexus4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** The article screen, opened as a row click in Lead or Categories opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private static final Uri LATEST = ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI;
	private Application app;
	private StandInServer server;
	private final List<Home> opened = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		for (String name : new String[] {"checkedFBTwitter", "hasFB", "hasTwitter"}) {
			Field f = Home.class.getDeclaredField(name);
			f.setAccessible(true);
			// f.set(null, …) works because these fields are static; with false, Home looks again
			// for installed share apps instead of keeping an earlier test's answer.
			f.set(null, false);
		}
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// What splash has done before any list shows: the config is loaded.
		splash.setOnline(app, new serverCom(), false, false);
	}

	/** A next-page download still running would change the statics and rows of the next test. */
	@After
	public void waitForDownloads() {
		// Polls each opened Home's isDownloading flag for up to 20000 ms.
		for (Home home : opened) TestSupport.waitFor(() -> !home.isDownloading.get(), 20000);
	}

	private void drip(Uri uri, String postId, String title, int flag) {
		ContentValues cv = new ContentValues();
		cv.put("item", title);
		cv.put("post_id", postId);
		cv.put("link", "http://source.example/" + postId);
		cv.put("desc", "About " + title);
		cv.put("data_encoded", "<p>Body of " + title + "</p>");
		cv.put("fileName", "None");
		cv.put("post_link", "http://newsapp.example/?p=" + postId);
		// Stored in RFC 822 form; Home shows this value as 5.14.2013, month.day.year.
		cv.put("post_date", "Tue, 14 May 2013 10:20:30 +0000");
		cv.put("thumb_url", "none");
		cv.put("post_credit", "Ann Lee, Source " + postId);
		// Flag 0, 1 and 2 give the grey, orange and green colour and icon that
		// rowClickShowsTheDripWithItsDateColouredByFlag checks.
		cv.put("flag", flag);
		cv.put("app_type", 0);
		app.getContentResolver().insert(uri, cv);
	}

	private void threeDrips() {
		// Inserted in order, so _id ascending gives positions 0, 1 and 2.
		drip(LATEST, "11", "First drip", 0);
		drip(LATEST, "12", "Second drip", 1);
		drip(LATEST, "13", "Third drip", 2);
	}

	private ActivityController<Home> controller(Uri uri, int position, String tabUrl) {
		Intent i = new Intent().setClass(app, Home.class);
		i.putExtra("position", position);
		if (tabUrl != null) i.putExtra("tab_url_name", tabUrl);
		i.setData(uri);
		// setup() runs create, start, resume and visible; the idle afterwards lets the pager build
		// its pages.
		ActivityController<Home> c = Robolectric.buildActivity(Home.class, i).setup();
		opened.add(c.get());
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private Home open(int position) {
		return controller(LATEST, position, null).get();
	}

	private static ViewPager pager(Home home) {
		return (ViewPager) home.findViewById(R.id.awesomepager);
	}

	/** The HTML of the pager's page that shows text, or null. */
	private static String page(Home home, String text) {
		ViewPager pager = pager(home);
		for (int k = 0; k < pager.getChildCount(); k++) {
			// The pager holds only the pages it has instantiated, the current one and its
			// neighbours, so text on a far drip gives null.
			String html = shadowOf((WebView) pager.getChildAt(k)).getLastLoadDataWithBaseURL().data;
			if (html.contains(text)) return html;
		}
		return null;
	}

	private static void click(Home home, int id) {
		home.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The text the Share button hands to the chooser: it names the drip on screen. */
	private String shared(Home home) {
		click(home, R.id.android_share);
		// Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the text.
		Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void rowClickShowsTheDripWithItsDateColouredByFlag() {
		threeDrips();
		Home home = open(1);
		String second = page(home, "Second drip");
		// The stored date shown in month.day.year form.
		assertTrue(second.contains("5.14.2013"));
		assertTrue(second.contains("#FFA200") && second.contains("popular_icon_orange.png"));
		assertTrue(second.contains("Ann Lee, Source 12"));
		assertTrue(second.contains("<p>Body of Second drip</p>"));
		assertTrue(page(home, "First drip").contains("#DCE0E4"));
		assertTrue(page(home, "First drip").contains("popular_icon_grey.png"));
		assertTrue(page(home, "Third drip").contains("#9FD321"));
		assertTrue(page(home, "Third drip").contains("popular_icon_green.png"));
	}

	@Test
	public void categoriesRowClickShowsItsDripAndLoadsMoreNearTheEnd() throws Exception {
		Uri weekly = ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI;
		String url = "http://feeds.example/google/nexus_4/rss.xml?linkto=source&content=full&posts=" + splash.pop_feed_item + "&atts=true&sortby=popular&period=weekly";
		Field page = Categories.class.getDeclaredField("page");
		page.setAccessible(true);
		// Categories' static page counters and end flag are reset, so that values left by another
		// test don't change which page loads next.
		page.set(null, new int[] {1, 1, 1});
		Categories.no_more_items = false;
		// The weekly list's first page, as Categories loads it
		Categories.loadItemsStatic(app, 0, url);
		int n = count(weekly);
		// Opened two from the end; moving on to the last drip then has to start the next download,
		// which shows up as extra rows.
		Home home = controller(weekly, n - 2, url).get();
		assertTrue(shared(home).contains(titleAt(weekly, n - 2)));
		pager(home).setCurrentItem(n - 1);
		// Waits both for new rows and for the download to end; the next button then moves from n-1
		// to n, the first drip of the new page.
		TestSupport.waitFor(() -> count(weekly) > n && !home.isDownloading.get(), 20000);
		shadowOf(Looper.getMainLooper()).idle();
		click(home, R.id.next_button);
		assertTrue(shared(home).contains(titleAt(weekly, n)));
	}

	@Test
	public void swipeAndPrevNextMoveThroughTheDripsAndStopAtTheEnds() {
		// No further page is fetched, so the three rows are the whole list and next can disable on
		// the last one.
		Lead.no_more_items = true;
		threeDrips();
		Home home = open(0);
		View prev = home.findViewById(R.id.prev_button);
		View next = home.findViewById(R.id.next_button);
		assertFalse(prev.isEnabled());
		click(home, R.id.next_button);
		assertTrue(prev.isEnabled());
		assertTrue(shared(home).contains("Second drip"));
		// A swipe-like jump must update the buttons too: at the last drip, next is disabled.
		pager(home).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(next.isEnabled());
		assertTrue(shared(home).contains("Third drip"));
		click(home, R.id.prev_button);
		click(home, R.id.prev_button);
		assertEquals(0, pager(home).getCurrentItem());
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());
		assertTrue(shared(home).contains("First drip"));
	}

	@Test
	public void shareOffersTheDripThroughTheChooser() {
		threeDrips();
		Home home = open(1);
		click(home, R.id.android_share);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The text is the title, a space and the post link; only that prefix is checked.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Second drip http://newsapp.example/?p=12"));
		// With no share app installed, both direct share buttons stay hidden.
		assertEquals(View.GONE, home.findViewById(R.id.android_fb_share).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.android_twitter_share).getVisibility());
	}

	private void install(String pkg, String activity) throws Exception {
		ComponentName cn = new ComponentName(pkg, activity);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// An activity answering SEND of text/plain in the default category, which is what Home's
		// check for installed share apps can resolve.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
	}

	@Test
	public void facebookAndTwitterButtonsShareStraightToTheInstalledApps() throws Exception {
		install("com.facebook.katana", "com.facebook.katana.activity.composer.ImplicitShareIntentHandler");
		install("com.twitter.android", "com.twitter.android.PostActivity");
		// More than 91 characters long: Facebook gets the whole title, and Twitter gets characters
		// 0 to 90 followed by "..." before the link.
		String title = "A drip whose title runs longer than a tweet can hold next to its link, so Twitter gets it cut short";
		drip(LATEST, "41", title, 0);
		Home home = open(0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.android_fb_share).getVisibility());
		click(home, R.id.android_fb_share);
		Intent fb = started();
		assertEquals("com.facebook.katana", fb.getComponent().getPackageName());
		assertTrue(fb.getStringExtra(Intent.EXTRA_TEXT).startsWith(title + " http://newsapp.example/?p=41"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.android_twitter_share).getVisibility());
		click(home, R.id.android_twitter_share);
		Intent tw = started();
		assertEquals("com.twitter.android.PostActivity", tw.getComponent().getClassName());
		assertTrue(tw.getStringExtra(Intent.EXTRA_TEXT).startsWith(title.substring(0, 91) + "... http://newsapp.example/?p=41"));
	}

	@Test
	public void readSourceOpensTheOriginalArticle() {
		threeDrips();
		Home home = open(2);
		click(home, R.id.site_pointer);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://source.example/13", view.getDataString());
	}

	@Test
	public void downloadOpensTheStoreForOneAppAndAsksWhichForSeveral() {
		Lead.no_more_items = true;
		threeDrips();
		AppsOfDripsProvider apps = new AppsOfDripsProvider();
		apps.insertIntoQueue("11", "One App", "com.example.one");
		apps.insertIntoQueue("12", "Launcher A", "com.example.a");
		apps.insertIntoQueue("12", "Launcher B", "com.example.b");
		SQLiteDatabase db = new ArticlesDatabase(app).getWritableDatabase();
		// Queued app rows are written in one go: drip 11 gets one app, drip 12 gets two and drip
		// 13 gets none.
		apps.insertQueue(db);
		db.close();
		Home home = open(0);
		View download = home.findViewById(R.id.download_button);
		assertEquals(View.VISIBLE, download.getVisibility());
		click(home, R.id.download_button);
		// With one app the store opens directly on that package; only the part before '&' is
		// checked.
		assertTrue(started().getDataString().startsWith("market://details?id=com.example.one&"));

		click(home, R.id.next_button);
		click(home, R.id.download_button);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// With two apps, a list dialog shows them in insertion order, and picking item 1 opens the
		// store on the second package.
		assertEquals(2, dialog.getListView().getCount());
		assertEquals("Launcher B", dialog.getListView().getItemAtPosition(1));
		shadowOf(dialog).clickOnItem(1);
		assertTrue(started().getDataString().startsWith("market://details?id=com.example.b&"));

		click(home, R.id.next_button);
		// A drip without apps hides the download button.
		assertEquals(View.GONE, download.getVisibility());
	}

	private static boolean[] zoomItems(Home home) {
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onPrepareOptionsMenu(menu);
		// A fresh menu is created and prepared on each call, so the returned flags are the first
		// two items' enabled states for Home's current zoom.
		return new boolean[] {menu.getItem(0).isEnabled(), menu.getItem(1).isEnabled()};
	}

	@Test
	public void zoomFromTheMenuIsKeptOnTheNextVisit() {
		Lead.no_more_items = true;
		threeDrips();
		ActivityController<Home> first = controller(LATEST, 0, null);
		Home home = first.get();
		shadowOf(home).clickMenuItem(R.id.Menu_zoom_out);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(zoomItems(home)[0]);
		// Zooming keeps the drip, and the buttons go on from it.
		click(home, R.id.next_button);
		click(home, R.id.next_button);
		assertEquals(2, pager(home).getCurrentItem());
		// The first screen is destroyed before reopening, so only the kept zoom setting can carry
		// over.
		first.pause().stop().destroy();

		Home again = open(0);
		assertFalse(zoomItems(again)[0]);
		shadowOf(again).clickMenuItem(R.id.Menu_zoom_in);
		assertTrue(zoomItems(again)[0]);
		assertTrue(zoomItems(again)[1]);
	}

	@Test
	public void openingADripFromTheListCountsAViewOnTheServer() {
		drip(LATEST, "9051", "Counted drip", 0);
		open(0);
		// Opening the drip must count exactly one view for post 9051; the server's counter is
		// polled for up to 10000 ms.
		TestSupport.waitFor(() -> server.views("9051") == 1, 10000);
	}

	private int count(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private String titleAt(Uri uri, int position) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, "_id ASC");
		// moveToPosition returns false past the end, and getString then throws, so callers need a
		// position below the row count.
		c.moveToPosition(position);
		String title = c.getString(c.getColumnIndex("item"));
		c.close();
		return title;
	}

	/** The list of drips the screen reads from. */
	private static Cursor cursor(Home home) throws Exception {
		Field c = Home.class.getDeclaredField("c");
		c.setAccessible(true);
		// The private field c is read by reflection; tests keep this reference to check that it is
		// closed once replaced.
		return (Cursor) c.get(home);
	}

	@Test
	public void swipingNearTheEndLoadsTheNextPageOfDrips() throws Exception {
		// splash's first page of the latest feed, as the list shows it
		splash.setOnline(app, new serverCom(), true, false);
		int n = count(LATEST);
		Home home = open(n - 2);
		Cursor before = cursor(home);
		// n-1 is the last stored drip, so this swipe has to start loading the next page.
		pager(home).setCurrentItem(n - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Waits both for rows beyond n and for a built page that shows the first new drip.
		TestSupport.waitFor(() -> count(LATEST) > n && page(home, titleAt(LATEST, n)) != null, 20000);
		// The drip on screen is still the one the buttons act on.
		assertTrue(shared(home).contains(titleAt(LATEST, n - 1)));
		click(home, R.id.next_button);
		assertTrue(shared(home).contains(titleAt(LATEST, n)));
		assertTrue(home.findViewById(R.id.next_button).isEnabled());
		// The list read before the download is closed.
		assertTrue(before.isClosed());
	}

	@Test
	public void theLoadingPageBecomesTheNextDripWithTheOneAfterReady() {
		splash.setOnline(app, new serverCom(), true, false);
		int n = count(LATEST);
		Home home = open(n - 1);
		// Position n is the loading page just past the last stored drip.
		pager(home).setCurrentItem(n);
		TestSupport.waitFor(() -> count(LATEST) > n && page(home, titleAt(LATEST, n)) != null, 20000);
		// After the load, the page after the new drip, n+1, is built too.
		assertTrue(page(home, titleAt(LATEST, n + 1)) != null);
	}

	@Test
	public void changingTheGamesChoiceRereadsTheDripsAndClosesTheOldList() throws Exception {
		threeDrips();
		Home home = open(1);
		Cursor before = cursor(home);
		UserAppsPreferencesData prefs = (UserAppsPreferencesData) UserData.getInstance().getUserData(UserData.AppsPreferences);
		UserAppsPreferencesData.UserAppsPreferencesInfo.AppsPreferencesInfo noGames = prefs.getData();
		noGames.games = UserAppsPreferencesData.UserAppsPreferencesInfo.APP_TYPE_NO_APPS;
		// Saving the games choice makes Home read the drips again; the idle below delivers that
		// change.
		prefs.saveNewData(noGames);
		shadowOf(Looper.getMainLooper()).idle();
		// The drip on screen is still the second one after the list is read again.
		assertTrue(shared(home).contains("Second drip"));
		assertTrue(before.isClosed());
	}

	@Test
	public void linksInTheArticleOpenOutsideTheApp() {
		drip(LATEST, "51", "Linked drip", 0);
		Home home = open(0);
		WebView wv = null;
		// Keeps the last child; with one drip stored, the pager has a single page.
		for (int k = 0; k < pager(home).getChildCount(); k++) wv = (WebView) pager(home).getChildAt(k);
		for (String url : new String[] {"http://www.example.com/story", "http://api.buzzrank.com/r?id=1", "http://go.blutrumpet.com/c/123"}) {
			// Each URL, whatever its host, must be claimed by the client (true) and handed on as
			// an ACTION_VIEW intent instead of loading in the WebView.
			assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
			Intent view = started();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		assertFalse(home.isFinishing());
		// The feed's HTML runs no script under the app's file base.
		assertFalse(wv.getSettings().getJavaScriptEnabled());
	}
}
