/*
 * Drives the app from splash into Drip over a local server and checks what a launch leaves behind:
 * the banner or its hidden place, the first feed page, the toasts for connection and config
 * failures, the no-support dialog, the contact mail and the restored install time. Most tests
 * serve the stock data through TestSupport.server. Tests that need a changed config call serve,
 * which copies the sample tree, edits config.xml and starts a fresh server that tearDown stops.
 */
package prireto.google.nexus4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The launch: splash fetches the config and the first feed page, then opens Drip. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set only by serve, so it stays null in tests that use TestSupport.server and tearDown then
	 * has nothing to stop.
	 */
	private StandInServer own;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		if (own != null) own.stop();
	}

	@Test
	public void launchShowsTheBannerAndTheDripsOfTheFeed() throws Exception {
		TestSupport.server();
		Drip drip = TestSupport.launch();

		// The banner of BANNER_URL (a 320 x 50 image) takes the ad's place.
		assertEquals(View.VISIBLE, Drip.banner_place.getVisibility());
		// The 320-pixel width ties the drawable to the served banner image.
		assertEquals(320, ((BitmapDrawable) Drip.alter.getDrawable()).getBitmap().getWidth());
		// With a banner shown, the ad view is not in Drip's layout at all.
		assertNull(drip.findViewById(R.id.ad));

		// The Latest tab lists the first page of the feed (LATEST_FEED_ITEMS 5).
		Drip.tab_host.setCurrentTab(Drip.HOME);
		// Drip hosts its tabs through a LocalActivityManager, so the current tab's activity is the
		// Lead list.
		Lead lead = (Lead) drip.getLocalActivityManager().getCurrentActivity();
		List<String> titles = new ArrayList<String>();
		ListAdapter rows = lead.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Only Cursor items are drip rows; items of any other type are skipped.
			if (rows.getItem(i) instanceof Cursor) {
				Cursor c = (Cursor) rows.getItem(i);
				titles.add(c.getString(c.getColumnIndex("item")));
			}
		}
		assertEquals("Android 4.2.1 update rolls out to the Nexus 4", titles.get(0));
		assertTrue(titles.contains("A puzzle game worth the download"));
		// This item is reached only by paging past the first five, as the scrolling test in
		// ListsTest shows.
		assertFalse(titles.contains("Wireless charging orb spotted"));
	}

	@Test
	public void withoutABannerTheFailedAdHidesTheBannerPlace() throws Exception {
		// Blanking the banner URL in the config leaves no banner to show, so Drip falls back to
		// the ad view.
		serve("http://img.newsapp.example/images/banner.png", "");
		Drip drip = TestSupport.launch();

		assertTrue(drip.findViewById(R.id.ad) != null);
		// The ad fails asynchronously, so the test polls up to five seconds for the banner place
		// to collapse.
		TestSupport.waitFor(() -> Drip.banner_place.getVisibility() == View.GONE, 5000);
		// splash keeps this outcome in a static flag, and the second launch below depends on it.
		assertTrue(splash.no_banner_atall);

		// A later launch skips the ad, and the area stays hidden: the tabs are at the top.
		TestSupport.launch();
		assertEquals(View.GONE, Drip.banner_place.getVisibility());
	}

	@Test
	public void withNoServerSplashTellsOfTheConnectionAndCloses() throws Exception {
		// Binding port 0 and then closing the socket yields a free local port with nothing
		// listening on it, so every request through the proxy is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		TestSupport.proxy(closed.getLocalPort());
		splash s = Robolectric.buildActivity(splash.class).setup().get();

		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
		assertEquals("Can't connect to our servers. Please make sure you have Internet connection and try again.",
				ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
	}

	@Test
	public void aConfigWithoutItsEndBlamesOurServers() throws Exception {
		// Deleting the closing tag leaves a truncated config, which splash reports as a server
		// problem rather than a connection problem.
		serve("</SETTINGS>", "");
		splash s = Robolectric.buildActivity(splash.class).setup().get();

		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We seem to be experiencing server issues"));
		assertTrue(s.isFinishing());
	}

	@Test
	public void aConfigWithoutOptionalTagsOrWithAnEmptyNumberStillOpensDripBannerAndSync() throws Exception {
		// Read as pairs: the empty SECOND_SPLASH element, the registration page title and the
		// banner link are removed, and RATE_POPUP_ARTICLES keeps its tags but loses its value 3.
		serve("<SECOND_SPLASH></SECOND_SPLASH>", "", "<RATE_POPUP_ARTICLES>3<", "<RATE_POPUP_ARTICLES><",
				"<REGISTRATION_PAGE_TITLE>Get in sync with %fullname% news</REGISTRATION_PAGE_TITLE>", "",
				"<BANNER_LINK_TO>http://newsapp.example/mobile-apps/get-app.html</BANNER_LINK_TO>", "");
		Drip drip = TestSupport.launch();
		// An empty RATE_POPUP_ARTICLES still yields a threshold of 3.
		assertEquals(3, splash.rateAppThreshold);
		// Without BANNER_LINK_TO, a banner click still starts About.
		Drip.alter.performClick();
		assertEquals(About.class.getName(), TestSupport.nextStarted(5000).getComponent().getClassName());

		// Without REGISTRATION_PAGE_TITLE, the Sync tab still opens Face.
		Drip.tab_host.getTabWidget().getChildTabViewAt(Drip.SYNC).performClick();
		TestSupport.waitFor(() -> drip.getLocalActivityManager().getCurrentActivity() instanceof Face, 5000);
	}

	@Test
	public void anUnsupportedDeviceGetsTheNoSupportDialog() throws Exception {
		// Turning SUPPORTED from 1 to 0 marks this device as unsupported, yet splash still hands
		// over to Drip.
		serve("<SUPPORTED>1</SUPPORTED>", "<SUPPORTED>0</SUPPORTED>");
		Robolectric.buildActivity(splash.class).setup();
		Intent toDrip = TestSupport.nextStarted(20000);
		assertEquals(Drip.class.getName(), toDrip.getComponent().getClassName());

		// Only create is run, because Drip finishes during onCreate and starts the activity that
		// shows the dialog.
		Drip drip = Robolectric.buildActivity(Drip.class, toDrip).create().get();
		assertTrue(drip.isFinishing());
		// The intent Drip started is run so that its dialog comes up.
		TestSupport.start(TestSupport.nextStarted(5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("this version is no longer supported"));
	}

	@Test
	public void contactUsWritesToSupportWithProductAndVersion() throws Exception {
		TestSupport.server();
		Drip drip = TestSupport.launch();

		drip.onOptionsItemSelected(new RoboMenuItem(R.id.Contacts));
		Intent chooser = TestSupport.nextStarted(5000);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:support@newsapp.example", mail.getDataString());
		String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
		// The subject is the assertion message, so a failure prints it.
		assertTrue(subject, subject.contains("Google Nexus 4") && subject.contains(Drip.getAppVersion(drip)));
	}

	@Test
	public void theFirstRunTimeKeptByAnalyticsRestoresLostStats() throws Exception {
		TestSupport.server();
		Drip drip = TestSupport.launch();
		// Kept in seconds, the unit mInstallTime is compared in.
		long firstRun = System.currentTimeMillis() / 1000;

		// A later run finds its stats lost, but the old visit counter still there.
		SafeGoogleAnalyticsTracker.stopSession();
		new File(drip.getFilesDir() + "Localization4.dat").delete();
		new Settings("AppOpenCounter").WriteSettings(drip, "7");
		// Reloading the stats must bring back the first run's install time; the 60-second
		// tolerance covers how long the launch took.
		UserStatsData stats = (UserStatsData) UserData.getInstance().getUserData(UserData.Stats);
		assertTrue(Math.abs(stats.getData().mInstallTime - firstRun) < 60);
	}

	/** Serves a copy of the sample data whose config has each from replaced by the to after it. */
	private void serve(String... fromTo) throws IOException {
		Path src = new File("stubs/data").toPath();
		Path dst = tmp.newFolder().toPath();
		try (Stream<Path> files = Files.walk(src)) {
			// Files.walk yields directories too; only files are copied, and each file's parent is
			// created first so the relative layout is kept.
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!Files.isDirectory(p)) {
					Files.createDirectories(dst.resolve(src.relativize(p)).getParent());
					Files.copy(p, dst.resolve(src.relativize(p)));
				}
			}
		}
		Path config = dst.resolve("nexus4/config.xml");
		String text = new String(Files.readAllBytes(config), "UTF-8");
		// The arguments must come in pairs, since an odd count reads past the end. Pairs apply in
		// order to the whole text, so serve("a","b","c","d") replaces every a with b and then
		// every c with d.
		for (int i = 0; i < fromTo.length; i += 2) text = text.replace(fromTo[i], fromTo[i + 1]);
		Files.write(config, text.getBytes("UTF-8"));
		// Port 0 lets the server pick a free port; own keeps the server for tearDown, and
		// TestSupport.proxy is given that port.
		own = StandInServer.start(dst.toFile(), 0);
		TestSupport.proxy(own.getPort());
	}
}
