/*
 * Tests the home-screen widget through the AppWidgetManager shadow, its UpdateService, and the
 * screen on and off broadcasts that decide whether anything is fetched. DripWidget keeps static
 * state (screen_on, serviceIntent) that outlives a test, so setUp sets it back after
 * TestSupport.reset(). The tests drive the service by hand. A widget creation, onUpdate or
 * screen-on starts an UpdateService intent, and the test delivers that intent through the
 * service's start command. Results are then read from the widget's row views or from the article
 * provider.
 */
package prireto.google.nexus4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home-screen widget: its drips, a tap on one, and its update service with the screen off and on. */
@RunWith(RobolectricTestRunner.class)
public class DripWidgetTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Statics live on between tests in one JVM; a screen_on left false by a screen-off test
		// would make the service skip fetching.
		DripWidget.screen_on = true;
		DripWidget.serviceIntent = null;
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	private static String text(View widget, int id) {
		TextView row = (TextView) widget.findViewById(id);
		// A hidden row reads as empty, so a waitFor on its length keeps polling until the row is
		// both filled and shown.
		return row.getVisibility() == View.VISIBLE ? row.getText().toString() : "";
	}

	private int storedDrips() {
		Cursor c = app.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Waits until the AsyncTasks started so far have run, then runs what they posted. */
	private static void drainAsyncTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in submission order, so this countDown runs
		// only after every earlier AsyncTask has finished. If that takes longer than 20 seconds,
		// the assert fails.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Idling then runs the onPostExecute callbacks those tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void widgetShowsTheMarkedDripsAndATapOpensThatDrip() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int widgetId = shadowOf(manager).createWidget(DripWidget.class, R.layout.drip_widget);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DripWidget.UpdateService.class.getName(), started.getComponent().getClassName());
		// The service is built with the very intent that widget creation started and given start
		// id 1, as the system would do.
		Robolectric.buildService(DripWidget.UpdateService.class, started).create().startCommand(0, 1);

		// The feed marks 2012, 2007 and 2002 with <widget>1</widget>.
		TestSupport.waitFor(() -> text(shadowOf(manager).getViewFor(widgetId), R.id.widget_drip1).length() > 0, 20000);
		View widget = shadowOf(manager).getViewFor(widgetId);
		assertEquals("Android 4.2.1 update rolls out to the Nexus 4", text(widget, R.id.widget_drip1));
		assertEquals("Wireless charging orb spotted", text(widget, R.id.widget_drip2));
		assertEquals("Quick Settings: hidden shortcuts", text(widget, R.id.widget_drip3));

		widget.findViewById(R.id.widget_drip2).performClick();
		// The click fires the row's pending intent; nextStarted waits up to 5000 ms for the
		// activity it starts.
		Intent open = TestSupport.nextStarted(5000);
		assertEquals(Home.ORIGIN_WIDGET, open.getIntExtra("origin", -1));
		Home home = (Home) TestSupport.start(open);

		// The page at Home's current item is the tapped drip's.
		ViewPager pager = (ViewPager) home.findViewById(R.id.awesomepager);
		WebView page = (WebView) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Wireless charging orb spotted"));
	}

	@Test
	public void screenOffLeavesTheWidgetAloneAndScreenOnRestartsTheService() throws Exception {
		// One service instance serves both halves, so the second start reaches the same object.
		DripWidget.UpdateService service = Robolectric.buildService(DripWidget.UpdateService.class).create().get();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(DripWidget.screen_on);
		// The widget's periodic update with the screen off: nothing is fetched.
		new DripWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[0]);
		// With screen_on false, onUpdate still starts the service, here with an empty widget-id
		// array, but that start fetches nothing.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		drainAsyncTasks();
		// Checked only after every queued AsyncTask has run, so a late download would still be
		// caught.
		assertEquals(0, storedDrips());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DripWidget.screen_on);
		Intent restarted = shadowOf(app).getNextStartedService();
		assertEquals(DripWidget.UpdateService.class.getName(), restarted.getComponent().getClassName());
		// Screen-on has started UpdateService again by itself; start id 2 follows the earlier 1,
		// and this time drips must be stored.
		service.onStartCommand(restarted, 0, 2);
		TestSupport.waitFor(() -> storedDrips() > 0, 20000);
		// Lets the remaining tasks finish so that no download runs on into the next test.
		drainAsyncTasks();
	}
}
