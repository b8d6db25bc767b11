/*
 * Tests Face, the sync tab's Facebook login screen, reached through TestSupport.launch and the tab
 * host as a user reaches it. The profile the login reads comes from the facebook.me system
 * property; it is set per test and cleared in tearDown so that no test inherits it. Results show
 * up in the server's recorded users, in toasts and in the login button's background drawable.
 * Login work runs off the UI thread, so those results are polled with TestSupport.waitFor.
 */
package prireto.google.nexus4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The sync tab (Face): its texts, login with registration and wall post, logout. */
@RunWith(RobolectricTestRunner.class)
public class FaceTest {
	/**
	 * JSON profile for the login; the registration must pass its id, names and email on as fbid,
	 * fname, lname and email.
	 */
	private static final String PROFILE = "{\"id\":\"1001\",\"email\":\"ada@mail.example\","
			+ "\"first_name\":\"Ada\",\"last_name\":\"Byron\",\"link\":\"http://fb.example/ada\"}";
	private StandInServer server;

	@Before
	public void setUp() throws IOException {
		TestSupport.reset();
		server = TestSupport.server();
		System.setProperty("facebook.me", PROFILE);
	}

	@After
	public void tearDown() {
		System.clearProperty("facebook.me");
	}

	/** Launches the app and taps the "Get in sync" tab, as a user does. */
	private Face openSync() {
		final Drip drip = TestSupport.launch();
		Drip.tab_host.getTabWidget().getChildTabViewAt(Drip.SYNC).performClick();
		// Drip.tab_host is static and so belongs to the activity just launched; the tab switch
		// completes later, hence the wait for the current local activity.
		TestSupport.waitFor(() -> drip.getLocalActivityManager().getCurrentActivity() instanceof Face, 5000);
		return (Face) drip.getLocalActivityManager().getCurrentActivity();
	}

	private static int background(View v) {
		// getCreatedFromResId gives the drawable's resource id, so backgrounds compare directly
		// with R.drawable constants.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal, the point (10, 10) lies inside the view, and there
		// is no meta state; recycle hands the event back after dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, 10, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void syncTabShowsTheConfigsRegistrationTextsWithTheProductName() {
		Face face = openSync();
		assertEquals("Get in sync with Google Nexus 4 news",
				((TextView) face.findViewById(R.id.RegisterTitle)).getText().toString());
		assertEquals("Connect with Facebook to get the best drips of the week by e-mail.",
				((TextView) face.findViewById(R.id.RegisterText)).getText().toString());
		assertEquals(R.drawable.login, background(face.findViewById(R.id.facebooklogin)));
	}

	@Test
	public void loginRegistersTheUserShowsTheAnswerAndPostsToTheWall() {
		Face face = openSync();
		// The count is taken before the click, so exactly one new user is expected whatever the
		// server already holds.
		int before = server.users().size();
		Button login = (Button) face.findViewById(R.id.facebooklogin);
		login.performClick();

		// The registration runs off the UI thread; its answer is toasted back on it.
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
		List<Map<String, String>> users = server.users();
		assertEquals(before + 1, users.size());
		Map<String, String> user = users.get(users.size() - 1);
		assertEquals("Ada", user.get("fname"));
		assertEquals("Byron", user.get("lname"));
		assertEquals("ada@mail.example", user.get("email"));
		assertEquals("1001", user.get("fbid"));
		// products[0] must carry the product_id stored in the device data.
		assertEquals(((UserDeviceData) UserData.getInstance().getUserData(UserData.Device)).getData().product_id, user.get("products[0]"));
		assertEquals("Welcome, Ada! You are now in sync.", ShadowToast.getTextOfLatestToast());
		// Once the session is valid, the button's drawable has switched to logout.
		assertEquals(R.drawable.logout, background(login));

		// The feed dialog completed with a post id, and Face read that post back from the Graph.
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("Facebook-Example").stream()
				.anyMatch(l -> l.msg.startsWith("Got response: ") && l.msg.contains("I read my Google Nexus 4 news here")), 5000);
	}

	@Test
	public void theSessionOutlastsTheScreenAndLogoutBringsTheLoginButtonBack() {
		// Logs in without waiting; the next openSync launches the app again and must find that
		// session.
		openSync().findViewById(R.id.facebooklogin).performClick();

		// A new start of the app restores the session: the button offers logout.
		Face face = openSync();
		Button button = (Button) face.findViewById(R.id.facebooklogin);
		assertEquals(R.drawable.logout, background(button));
		// ACTION_DOWN swaps in the pressed drawable at once.
		touch(button, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.logout_down, background(button));
		touch(button, MotionEvent.ACTION_UP);
		// ACTION_UP logs out; that result arrives later, so the login drawable is polled for.
		TestSupport.waitFor(() -> background(button) == R.drawable.login, 5000);
		assertFalse(Face.facebook.isSessionValid());

		// A fresh launch shows that the logout outlasts the activity.
		face = openSync();
		assertEquals(R.drawable.login, background(face.findViewById(R.id.facebooklogin)));
	}

	@Test
	public void withoutAProfileLoginFailsWithoutACrash() {
		// Without the property no profile is available to the login.
		System.clearProperty("facebook.me");
		Face face = openSync();
		int before = server.users().size();
		int toasts = ShadowToast.shownToastCount();
		face.findViewById(R.id.facebooklogin).performClick();
		// Idling runs any callback the click posted, so a crash or toast from it would show before
		// the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(before, server.users().size());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertFalse(face.isFinishing());
	}
}
