/*
 * Helpers the tests share for driving the app under Robolectric. server starts one StandInServer
 * per JVM, and proxy points the JVM's HTTP proxy properties at a port. reset clears the app's
 * process-wide statics before each launch, and waitFor drives the main looper while background
 * threads work. launch chains the launcher intent, the splash, nextStarted and start to reach
 * Drip.
 */
package prireto.google.nexus4;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** What the tests share: the stand-in server as the JVM's proxy, the app's statics, waiting. */
public class TestSupport {
	/**
	 * Kept for the whole JVM: the server is started once and never stopped here.
	 */
	private static StandInServer server;

	/** Starts the stand-in server on the sample data once, and sends the app's HTTP through it. */
	public static StandInServer server() throws IOException {
		if (server == null) server = StandInServer.start(new File("stubs/data"), 0);
		// Runs on every call, so a test that pointed the proxy at a closed port gets the server
		// back.
		proxy(server.getPort());
		return server;
	}

	/** Points the app's HTTP at a port of this machine (a closed one: no server answers). */
	public static void proxy(int port) {
		// These are JVM-wide properties that java.net reads for http URLs only; each connection
		// opened afterwards uses them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Clears the statics that the app keeps for a process, so each test starts as a new run. */
	public static void reset() {
		UserData.instance = null;
		SafeGoogleAnalyticsTracker.stopSession();
		splash.online_config = null;
		splash.lead_feed = null;
		splash.bMap = null;
		splash.sMap = null;
		splash.firstRun = false;
		splash.isUpgrade = false;
		splash.no_banner_atall = false;
		splash.rateFilesLoaded = 0;
		splash.articlesViewed = 0;
		splash.rateAction = null;
		splash.doneAndroidShare = false;
		Lead.page = 1;
		Lead.no_more_items = false;
		Lead.loadingMoreItems.set(false);
		Lead.count_items = 0;
		Lead.downloadTasks.clear();
		Categories.no_more_items = false;
		Categories.downloadTasks.clear();
		// A load a finished test left running never reaches its handler, which clears this flag.
		ReflectionHelpers.<AtomicBoolean>getStaticField(Categories.class, "loadingMoreItems").set(false);
	}

	/** Runs the main looper until cond holds; AsyncTasks and threads go on meanwhile. */
	public static void waitFor(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			// The deadline is checked after cond, so waitFor(() -> true, 0) idles once and
			// returns, while a false cond fails once the deadline passes.
			if (System.currentTimeMillis() > end) fail("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity the app asked to start, waiting for it. */
	public static Intent nextStarted(long millis) {
		// getNextStartedActivity removes the intent it returns, so the first non-null one is kept
		// in this array for the caller.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
		return next[0];
	}

	/** Launches the app as a user does, from the launcher intent, through splash, and returns Drip. */
	public static Drip launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Robolectric.buildActivity(splash.class, launcher).setup();
		// The cast fails if the first activity the splash starts is not Drip.
		return (Drip) start(nextStarted(20000));
	}

	/** Creates the activity an intent names, as the host does, and brings it to the front. */
	public static Activity start(Intent intent) {
		try {
			// Only explicit intents work here: an intent with no component fails on this line.
			Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
