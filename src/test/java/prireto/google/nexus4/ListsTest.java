/*
 * Tests the tab lists after setUp has launched the app fully. They read rows and thumbnails on
 * Latest, page through Latest and Popular by scrolling until the loading footer disappears, switch
 * Popular's period bar, click rows and deals, and open About from the menu and from the banner.
 * Some helpers are also called directly: the content provider's delete by id, Lead's parser and
 * validator, and the thumbnail cache trim. The tab, titles and scrollToTheEnd helpers are shared,
 * and tab idles the main looper so that a delayed tab start completes before the current activity
 * is read.
 */
package prireto.google.nexus4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The lists (Latest, Popular, Deals), their rows, paging and clicks, and the About page. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * A fresh launch for every test, made in setUp.
	 */
	private Drip drip;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.server();
		drip = TestSupport.launch();
	}

	private Activity tab(int index) {
		Drip.tab_host.getTabWidget().getChildTabViewAt(index).performClick();
		// The Popular tab opens half a second after the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return drip.getLocalActivityManager().getCurrentActivity();
	}

	/** The titles of the drip rows the list holds. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Only Cursor items are drip rows, so the result can be shorter than getCount.
			if (rows.getItem(i) instanceof Cursor) {
				Cursor c = (Cursor) rows.getItem(i);
				titles.add(c.getString(c.getColumnIndex("item")));
			}
		}
		return titles;
	}

	/** Scrolls to the end of the list, again and again, until the loading footer has gone. */
	private static List<String> scrollToTheEnd(ListView list) {
		// Each poll moves the selection to the current last row, so newly appended pages are
		// passed in turn. Polling stops once R.id.loading_more is no longer among the list's
		// views, or after 20 seconds.
		TestSupport.waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return list.findViewById(R.id.loading_more) == null;
		}, 20000);
		return titles(list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void latestRowsShowTitleDateDescriptionAndThumbnail() {
		Lead lead = (Lead) tab(Drip.HOME);
		ListView list = lead.getListView();
		// Rows and thumbnails appear asynchronously, hence the wait for three children and a first
		// thumbnail.
		TestSupport.waitFor(() -> list.getChildCount() > 2
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null, 20000);

		View first = list.getChildAt(0);
		assertEquals("Android 4.2.1 update rolls out to the Nexus 4", text(first, R.id.excerpt));
		assertEquals("Tue, 11 Dec 2012 09:00:00 +0000", text(first, R.id.date));
		assertEquals("The update brings back December in the People app.", text(first, R.id.description));
		// The 64-pixel width ties the drawable to the downloaded thumbnail.
		assertEquals(64, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getWidth());
		// The third drip's thumbnail is "none".
		View third = list.getChildAt(2);
		assertEquals("How to take a screenshot on the Nexus 4", text(third, R.id.excerpt));
		assertEquals(View.GONE, third.findViewById(R.id.thumbnail).getVisibility());
	}

	@Test
	public void latestKeepsTheIdsOfTheDripsItShowedAfterAWhile() throws Exception {
		Lead lead = (Lead) tab(Drip.HOME);
		File kept = new File(lead.getFilesDir(), "latest_articles.txt");
		// Idling for pospone_seen_drips_update lets the delayed write of the shown ids happen
		// before the file is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Lead.pospone_seen_drips_update));
		String ids = new String(Files.readAllBytes(kept.toPath()), "UTF-8");
		// Ids are kept one per line, newest first.
		assertTrue(ids, ids.startsWith("2012\n2011\n2010\n"));
	}

	@Test
	public void deletingOneStoredDripByItsIdWithAFilterLeavesTheOthers() {
		Uri latest = ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI;
		// Sorting by _id ascending makes the first row the one with the lowest id.
		Cursor c = drip.getContentResolver().query(latest, null, null, null, "_id ASC");
		c.moveToFirst();
		long id = c.getLong(c.getColumnIndex("_id"));
		c.close();
		// The filter matches every drip; the id narrows it to one.
		assertEquals(1, drip.getContentResolver().delete(ContentUris.withAppendedId(latest, id),
				"app_type <= ? OR app_type > ?", new String[] {"0", "0"}));
	}

	@Test
	public void scrollingToTheEndOfLatestLoadsPagesUntilTheFeedRunsShort() {
		Lead lead = (Lead) tab(Drip.HOME);
		List<String> titles = scrollToTheEnd(lead.getListView());

		// 12 items in pages of 5; the gb,ie drip is not for this user.
		assertTrue(titles.toString(), titles.contains("Wireless charging orb spotted"));
		assertEquals("Nexus 4 first impressions", titles.get(titles.size() - 1));
		assertTrue(!titles.contains("UK price cut for the 16 GB model"));
		// The static no_more_items flag is what a short last page leaves set.
		assertTrue(Lead.no_more_items);
	}

	@Test
	public void feedItemsWithADollarEntityOrAWordForWidgetAreRead() {
		// The numeric entity &#36; decodes to a dollar sign.
		assertEquals("Two for $5", Lead.validator("Two for &#36;5"));
		// A minimal item in the tag layout parseItems reads; its widget tag holds a word, not a
		// number.
		String item = "<title>T</title><link>L</link><pubDate>D</pubDate><description>abc...</description>"
				+ "<content:encoded>abc...</content:encoded><post_id>77</post_id><post_link>P</post_link>"
				+ "<thumbnail>none</thumbnail><article_source>S</article_source><widget>yes</widget>";
		ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		// The items array starts with an empty element and parsing begins at index 1, so only the
		// item string is read.
		Lead.parseItems(drip, new String[] {"", item}, 1, ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, new AppsOfDripsProvider(), rows);
		// A non-numeric widget value is stored as 0 rather than failing the parse.
		assertEquals(0, (int) rows.get(0).getAsInteger("widget"));
	}

	@Test
	public void theThumbnailCacheKeepsTheNewest400() throws Exception {
		File dir = Files.createTempDirectory("thumbnails").toFile();
		// Makes 401 files, i from 0 to 400, with modification times rising with i, so 0.png is the
		// oldest and 400.png the newest.
		for (int i = 0; i <= 400; i++) {
			File f = new File(dir, i + ".png");
			f.createNewFile();
			f.setLastModified(1000000L * (i + 1));
		}
		// With one file over the limit of 400, the oldest must go and the newest must stay; the
		// checks look at both ends.
		downloadMan.deleteThumbnailsKeepLast(dir.getPath());
		assertTrue(new File(dir, "400.png").exists());
		assertTrue(!new File(dir, "0.png").exists());
	}

	@Test
	public void scrollingToTheEndOfPopularLoadsPagesUntilTheFeedRunsShort() {
		Categories popular = (Categories) tab(Drip.POPULAR);
		// Weekly is picked explicitly because a first run opens Popular on Highlights.
		Drip.pop_bar.findViewById(R.id.weekly).performClick();
		List<String> titles = scrollToTheEnd(popular.getListView());

		// The weekly feed has 4 items, in pages of 3 (POPULAR_FEED_ITEMS).
		assertEquals(4, titles.size());
		assertEquals("Five launchers that suit the Nexus 4", titles.get(0));
		assertEquals("How to take a screenshot on the Nexus 4", titles.get(3));
		assertTrue(Categories.no_more_items);
	}

	@Test
	public void popularBarSwitchesBetweenWeeklyMonthlyAndHighlights() {
		// A first run opens the Popular tab on Highlights.
		Categories popular = (Categories) tab(Drip.POPULAR);
		assertEquals(View.VISIBLE, Drip.pop_bar.getVisibility());
		ListView list = popular.getListView();
		assertEquals("[Android 4.2.1 update rolls out to the Nexus 4, Bumper case review]", scrollToTheEnd(list).toString());

		// Each period button refills the same ListView from its own feed, so one list object
		// serves all three periods.
		Drip.pop_bar.findViewById(R.id.monthly).performClick();
		List<String> monthly = scrollToTheEnd(list);
		assertEquals(3, monthly.size());
		assertEquals("Nexus 4 first impressions", monthly.get(0));

		Drip.pop_bar.findViewById(R.id.highlights).performClick();
		assertEquals(2, scrollToTheEnd(list).size());

		// Latest hides the bar again.
		tab(Drip.HOME);
		assertEquals(View.GONE, Drip.pop_bar.getVisibility());
	}

	@Test
	public void aRowClickOpensHomeOnThatDrip() {
		Lead lead = (Lead) tab(Drip.HOME);
		ListView list = lead.getListView();
		TestSupport.waitFor(() -> list.getChildCount() > 2, 20000);
		// Passes position 1 with its row id; Home receives the position as an extra and the list's
		// content URI as its data.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent home = TestSupport.nextStarted(5000);
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertEquals(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, home.getData());
		assertEquals(1, home.getIntExtra("position", -1));

		Categories popular = (Categories) tab(Drip.POPULAR);
		Drip.pop_bar.findViewById(R.id.monthly).performClick();
		ListView pop = popular.getListView();
		// Scrolling to the end first makes sure all three monthly rows exist before the third is
		// clicked.
		scrollToTheEnd(pop);
		pop.performItemClick(pop.getChildAt(2), 2, pop.getItemIdAtPosition(2));
		home = TestSupport.nextStarted(5000);
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertEquals(ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI, home.getData());
		assertEquals(2, home.getIntExtra("position", -1));
		// Home loads the next page of the same feed by it.
		String feed = home.getStringExtra("tab_url_name");
		// The feed URL carries the popular sort and the monthly period of the list that was
		// clicked.
		assertTrue(feed, feed.contains("/google/nexus_4/rss.xml?") && feed.endsWith("&sortby=popular&period=monthly"));
	}

	@Test
	public void dealsListsTheDealsAndOpensOne() {
		Deals deals = (Deals) tab(Drip.DEALS);
		ListView list = deals.getListView();
		// Waits for the adapter and all three deal rows, which here are plain TextViews.
		TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3, 20000);
		assertEquals("Bumper case, 30% off", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Two screen protectors for $5", ((TextView) list.getChildAt(2)).getText().toString());
		// Dark text on the tabs' light background.
		assertTrue(Color.luminance(((TextView) list.getChildAt(0)).getCurrentTextColor()) < 0.2f);

		// The click opens the deal's link with ACTION_VIEW instead of opening Home.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = TestSupport.nextStarted(5000);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://deals.example/wireless-charger", open.getDataString());
	}

	@Test
	public void theAboutItemAndTheBannerShowTheirPages() {
		drip.onOptionsItemSelected(new RoboMenuItem(R.id.About));
		// TestSupport.start runs the intent that About was started with, so its WebView loads a
		// page.
		About about = (About) TestSupport.start(TestSupport.nextStarted(5000));
		assertEquals("http://newsapp.example/mobile-apps/about-us.html", shadowOf(webView(about)).getLastLoadedUrl());

		// The banner also opens About, but on a different page.
		Drip.alter.performClick();
		about = (About) TestSupport.start(TestSupport.nextStarted(5000));
		assertEquals("http://newsapp.example/mobile-apps/get-app.html", shadowOf(webView(about)).getLastLoadedUrl());
	}

	private static WebView webView(Activity a) {
		// The first child of About's content view is its WebView.
		return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}
}
