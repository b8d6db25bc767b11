/*
 * Drives the app's push registration and its country choice under Robolectric, reaching the app
 * only through broadcasts, started-service intents, alarms and the article provider. Each test
 * starts with TestSupport.reset() and the server handle that TestSupport.server() returns.
 * Registration answers come in through sendFromC2DM. The periodic sync is forced with
 * fireSyncAlarm, and serverGot then scans what the server recorded. The sync runs off the main
 * thread, so those checks poll with TestSupport.waitFor instead of asserting at once. The locale
 * tests set the SIM country before Lead.loadItems and read the stored titles back.
 */
package prireto.google.nexus4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Google's C2DM part is played by sending its broadcasts: REGISTRATION after the app's REGISTER or
 * UNREGISTER request, RECEIVE for a push. Also the user's country and the feed's <locale> items.
 */
@RunWith(RobolectricTestRunner.class)
public class C2DMLocaleTest {
	/**
	 * Action of the broadcast that answers both REGISTER and UNREGISTER; an answer carries either
	 * a registration_id or an unregistered extra.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private Application app;
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// Kept so that serverGot can read the syncs this server recorded.
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	private void sendFromC2DM(Intent intent) {
		// The app's package name goes in as the category, as C2DM broadcasts carry it; idling the
		// main looper makes the receiver finish before the caller asserts.
		intent.addCategory(app.getPackageName());
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fires the server sync alarm that UserData set, as AlarmManager would. */
	private void fireSyncAlarm() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// If no alarm is scheduled, getNextScheduledAlarm gives null and this line throws a
		// NullPointerException; otherwise sending the operation runs what the alarm would start.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether one client.php sync held all these name/value pairs. */
	private boolean serverGot(String... pairs) {
		for (Map<String, String> sync : server.syncs()) {
			boolean all = true;
			// The pairs alternate name, value: for ("client_id", "X", "type", "UNREGISTER"),
			// indexes 0 and 2 are names and 1 and 3 are values. A sync matches only when every
			// named field equals its value, and a missing field gives null and so no match. An odd
			// count throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < pairs.length; i += 2) all &= pairs[i + 1].equals(sync.get(pairs[i]));
			if (all) return true;
		}
		return false;
	}

	private Intent lastStartedService() {
		Intent last = null;
		// Drains the whole queue of started services and keeps the last one, so later calls see
		// only newer starts; returns null when nothing was started.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) last = i;
		return last;
	}

	private UserC2DMData c2dm() {
		// Reads the stored C2DM record with the two-argument getUserData, unlike the one-argument
		// call the tests use to start registration.
		return (UserC2DMData) UserData.getInstance().getUserData(UserData.C2DM, false);
	}

	private List<String> storedTitles() {
		List<String> titles = new ArrayList<String>();
		// Sorting by _id ascending gives the titles in insertion order; only the item column is
		// fetched.
		Cursor c = app.getContentResolver().query(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, new String[]{"item"}, null, null, "_id ASC");
		while (c.moveToNext()) titles.add(c.getString(0));
		c.close();
		return titles;
	}

	@Test
	public void registrationIdIsStoredAndTheNextAlarmSyncSendsItToTheServer() throws Exception {
		// As at the start (splash): the C2DM data asks Google's service for a registration.
		UserData.getInstance().getUserData(UserData.C2DM);
		// The one-argument getUserData call alone must already have started a service with the
		// REGISTER action.
		assertEquals("com.google.android.c2dm.intent.REGISTER", lastStartedService().getAction());

		// The id's '+' must reach the server as itself, not as a space.
		sendFromC2DM(new Intent(REGISTRATION).putExtra("registration_id", "APA91b+RegistrationOfThisTest"));
		// The id is stored by the time the looper has idled, before any alarm fires.
		assertEquals("APA91b+RegistrationOfThisTest", c2dm().getData().registrationId);

		fireSyncAlarm();
		// Both the server's receipt and the synced flag are polled for up to 20000 ms each.
		// serverGot compares the raw value, so a changed '+' would never match.
		TestSupport.waitFor(() -> serverGot("client_id", "APA91b+RegistrationOfThisTest"), 20000);
		TestSupport.waitFor(() -> UserData.getInstance().isSynced(UserData.C2DM), 20000);
	}

	@Test
	public void whileGoogleDoesNotAnswerTheRegistrationTheRetriesStayInTheFuture() throws Exception {
		// With no REGISTRATION answer, each alarm finds C2DM unsynced and backs off again.
		UserData.getInstance().getUserData(UserData.C2DM);
		// A first sync runs here so that an alarm exists for the loop to fire; without one,
		// fireSyncAlarm would throw.
		UserData.getInstance().syncNow(-1, new serverCom());
		for (int i = 0; i < 10; i++) fireSyncAlarm();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// After ten failed retries in a row, a backoff that overflowed or fell to zero or below
		// would put the trigger at or before now, and this fails.
		assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
	}

	@Test
	public void unregisterBroadcastUnregistersAndTheSyncTellsTheServer() throws Exception {
		UserData.getInstance().getUserData(UserData.C2DM);
		// An id is stored first so that the later UNREGISTER sync has one to send.
		sendFromC2DM(new Intent(REGISTRATION).putExtra("registration_id", "APA91bToBeUnregistered"));

		// Robolectric matches manifest receivers by action only, so the broadcast names the receiver
		// that the manifest's filter resolves it to.
		Intent unregister = new Intent(Intent.ACTION_VIEW, Uri.parse("prireto://unregisterC2DM"));
		ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(unregister, 0).get(0);
		app.sendBroadcast(unregister.setClassName(app, receiver.activityInfo.name));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", lastStartedService().getAction());
		// The unregister answer names the package in unregistered instead of an id, and the stored
		// level must then be -1.
		sendFromC2DM(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
		assertEquals(-1, (int) c2dm().getData().level);

		fireSyncAlarm();
		// The sync carries the old id together with type UNREGISTER, so the id must survive the
		// level change.
		TestSupport.waitFor(() -> serverGot("client_id", "APA91bToBeUnregistered", "type", "UNREGISTER"), 20000);
	}

	@Test
	public void pushShowsANotificationThatOpensThatDrip() throws Exception {
		// Loads the feed first, so the drip named in the push is stored when Home opens it.
		Lead.loadItems(app, new downloadMan(), new serverCom(), false);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// All push extras are strings, notification_level included; the id 2010 becomes the
		// notification id that getNotification looks up.
		sendFromC2DM(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "2010")
				.putExtra("title", "How to take a screenshot on the Nexus 4").putExtra("notification_level", "2"));
		Notification n = shadowOf(nm).getNotification(2010);
		assertNotNull(n);
		assertEquals("How to take a screenshot on the Nexus 4", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With default preferences the sound is the raw droplet_new resource, addressed by package
		// name and resource id.
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.droplet_new), n.sound);

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Home.ORIGIN_NOTIFICATION, open.getIntExtra("origin", -1));
		Home home = (Home) TestSupport.start(open);
		ViewPager pager = (ViewPager) home.findViewById(R.id.awesomepager);
		// The page at the pager's current item must be the pushed drip's.
		WebView page = (WebView) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("How to take a screenshot on the Nexus 4"));
		// Home cancels the notification of the drip it shows.
		assertNull(shadowOf(nm).getNotification(2010));

		// commit writes synchronously, so the next push already sees the sound switched off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationSound", false).commit();
		sendFromC2DM(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "2011")
				.putExtra("title", "Five launchers that suit the Nexus 4").putExtra("notification_level", "2"));
		// The second push still notifies, only with a null sound.
		assertNull(shadowOf(nm).getNotification(2011).sound);
	}

	@Test
	public void simCountryDecidesWhichLocaleItemsAreKept() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Set before loadItems, because the locale must be decided from it.
		shadowOf(tm).setSimCountryIso("gb");
		Lead.loadItems(app, new downloadMan(), new serverCom(), false);

		// The stored locale equals the SIM's ISO code, and only that country's items end up in the
		// provider, as the two titles show.
		assertEquals("gb", ((UserLocaleData) UserData.getInstance().getUserData(UserData.Locale)).getData());
		List<String> titles = storedTitles();
		assertTrue(titles.contains("UK price cut for the 16 GB model"));
		assertTrue(!titles.contains("Nexus 4 back in stock in the US store"));
	}

	@Test
	public void withoutASimTheAddressLookupDecidesTheLocale() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty ISO code counts as no SIM, so the locale comes from the address lookup.
		shadowOf(tm).setSimCountryIso("");
		Lead.loadItems(app, new downloadMan(), new serverCom(), false);

		// The stand-in answers the caller's address, 127.0.0.1, which ip_to_country gives to US.
		assertEquals("us", ((UserLocaleData) UserData.getInstance().getUserData(UserData.Locale)).getData());
		List<String> titles = storedTitles();
		assertTrue(titles.contains("Nexus 4 back in stock in the US store"));
		assertTrue(!titles.contains("UK price cut for the 16 GB model"));
	}
}
