/*
 * Checks the settings screen and the app's popups. Most tests launch through splash into Drip with
 * launch, sometimes after laterVisit has stored the current version and a visit count, and the
 * stored values decide which dialog comes up. Dialogs are found by title among the shown ones and
 * answered with press, which idles the main looper so that click handlers and their follow-ups
 * finish. Changes to settings are read back through UserData and through the service intents the
 * app sent.
 */
package prireto.google.nexus4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the dialogs the app raises (welcome, What's New, games, rate, conversion, exit). */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
	/**
	 * The Robolectric application, also used as the Context for Settings and UserData.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Launches through splash, as a user does, on the stand-in server. */
	private ActivityController<Drip> launch() throws Exception {
		TestSupport.server();
		// Splash is given the launcher intent, as a user's tap would give it; the intent it starts
		// next is then used to build Drip.
		Robolectric.buildActivity(splash.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		return Robolectric.buildActivity(Drip.class, TestSupport.nextStarted(20000)).setup();
	}

	/** A visit after the first: this version already ran, visits counted by the older counter. */
	private void laterVisit(String visits) {
		new Settings("PriretoVersion").WriteSettings(app, Drip.getAppVersion(app));
		// The count is stored as a string, and its value decides the popup of the visit: 3 in the
		// games test, 4 in the rate test and 5 in the conversion test.
		new Settings("AppOpenCounter").WriteSettings(app, visits);
	}

	/** The Latest tab (a first run opens on Categories). */
	private static Lead lead(Drip drip) {
		// The tab is switched directly rather than by a click; the cast relies on HOME hosting
		// Lead.
		Drip.tab_host.setCurrentTab(Drip.HOME);
		return (Lead) drip.getLocalActivityManager().getCurrentActivity();
	}

	private static AlertDialog dialog(String title) {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Keeps the last match that is still showing, so a dismissed dialog with the same
			// title is ignored; returns null if nothing matches.
			if (d.isShowing() && d instanceof AlertDialog && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) found = (AlertDialog) d;
		}
		return found;
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling runs the work the click posted, such as a started activity or the next dialog,
		// before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityController<SettingsMenu> openSettings(Activity from) {
		from.onOptionsItemSelected(new RoboMenuItem(R.id.Settings));
		// The menu item only starts an intent; building SettingsMenu from that intent is what
		// opens the screen.
		return Robolectric.buildActivity(SettingsMenu.class, TestSupport.nextStarted(5000)).setup();
	}

	/** Taps the row of a preference in the settings list. */
	private static void tap(SettingsMenu s, String key) {
		ListView list = s.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Finds the row by identity with the Preference object; getView builds a fresh row
			// view so the click has a view to pass.
			if (rows.getItem(i) == s.findPreference(key)) list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void chooseLevel(SettingsMenu s, int index) {
		tap(s, "notificationLevel");
		// The level preference opens a list dialog and clickOnItem picks an entry by index: in the
		// test below, index 0 gave level -1 and index 1 gave level 5.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastServiceAction() {
		String last = null;
		// Drains the queue of started services and keeps the last action, so earlier intents are
		// used up and do not reach the next check.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) last = i.getAction();
		return last;
	}

	private int level() {
		// Level -1 means notifications are off, matching the Off summary.
		return ((UserC2DMData) UserData.getInstance().getUserData(UserData.C2DM)).getData().level;
	}

	private int games() {
		return ((UserAppsPreferencesData) UserData.getInstance().getUserData(UserData.AppsPreferences)).getData().games;
	}

	private static boolean checked(SettingsMenu s, String key) {
		return ((CheckBoxPreference) s.findPreference(key)).isChecked();
	}

	@Test
	public void settingsOpenFromTheMenuWithTheStoredValues() throws Exception {
		// An older version kept notifications off in C2DMEnabled; the sound and games were turned off.
		new Settings("C2DMEnabled").WriteSettings(app, "0");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notificationSound", false).commit();
		UserAppsPreferencesData prefs = (UserAppsPreferencesData) UserData.getInstance(app).getUserData(UserData.AppsPreferences);
		UserAppsPreferencesData.UserAppsPreferencesInfo.AppsPreferencesInfo noGames = prefs.getData();
		noGames.games = 0;
		// saveNewData stores the changed info before the launch reads it.
		prefs.saveNewData(noGames);

		Drip drip = launch().get();
		SettingsMenu s = openSettings(drip).get();
		// A 0 in the older C2DMEnabled setting shows up as level -1.
		assertEquals(-1, level());
		assertEquals("Off", ((ListPreference) s.findPreference("notificationLevel")).getSummary());
		assertFalse(checked(s, "notificationSound"));
		assertFalse(checked(s, "setting_gamer"));
	}

	@Test
	public void aChangedLevelIsKeptAndOffUnregistersWhileLeavingOffRegisters() {
		// No server and no launch here: splash.setEnvironment prepares the app, so SettingsMenu is
		// built on its own.
		splash.setEnvironment(app, false, app);
		ActivityController<SettingsMenu> c = Robolectric.buildActivity(SettingsMenu.class).setup();
		ListPreference shown = (ListPreference) c.get().findPreference("notificationLevel");
		// An untouched install starts at level 2.
		assertEquals("Normal (level 2)", shown.getSummary());

		chooseLevel(c.get(), 0);
		lastServiceAction(); // the REGISTERs sent while level 2 has no id yet
		// The UNREGISTER is seen only after destroy, because the queue was drained just before it.
		c.pause().stop().destroy();
		assertEquals(-1, level());
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", lastServiceAction());

		c = Robolectric.buildActivity(SettingsMenu.class).setup();
		assertEquals("Off", c.get().findPreference("notificationLevel").getSummary());
		chooseLevel(c.get(), 1);
		c.pause().stop().destroy();
		assertEquals(5, level());
		assertEquals("com.google.android.c2dm.intent.REGISTER", lastServiceAction());

		c = Robolectric.buildActivity(SettingsMenu.class).setup();
		assertEquals("Fewest drips (level 5)", c.get().findPreference("notificationLevel").getSummary());
	}

	@Test
	public void soundAndGamesChoicesAreKeptAndTheListsRefilter() throws Exception {
		Drip drip = launch().get();
		Lead lead = lead(drip);
		ListView list = lead.getListView();
		TestSupport.waitFor(() -> list.getChildCount() > 2, 20000);
		// Rows and pager pages are counted before the change so that they can be compared
		// afterwards.
		int rows = list.getAdapter().getCount();
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Home home = Robolectric.buildActivity(Home.class, TestSupport.nextStarted(5000)).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.awesomepager);
		int pages = pager.getAdapter().getCount();

		// Settings are opened from Home, so Lead's list and Home's pager are both live while the
		// games filter changes.
		ActivityController<SettingsMenu> c = openSettings(home);
		assertTrue(checked(c.get(), "notificationSound"));
		assertTrue(checked(c.get(), "setting_gamer"));
		tap(c.get(), "notificationSound");
		tap(c.get(), "setting_gamer");
		// Both toggles have taken effect by the time the screen is destroyed.
		c.pause().stop().destroy();

		assertEquals(0, games());
		assertEquals("OK, from now on we won't show you game drips", ShadowToast.getTextOfLatestToast());
		// The puzzle game drip leaves both lists.
		assertEquals(rows - 1, list.getAdapter().getCount());
		assertEquals(pages - 1, pager.getAdapter().getCount());

		SettingsMenu s = openSettings(home).get();
		assertFalse(checked(s, "notificationSound"));
		assertFalse(checked(s, "setting_gamer"));
	}

	@Test
	public void theFirstRunWelcomesWithTheInstallPopup() throws Exception {
		launch();
		AlertDialog welcome = dialog("Welcome!");
		assertEquals("Thanks for installing the Google Nexus 4 news app! New drips arrive every day.",
				((TextView) shadowOf(welcome).getView()).getText().toString());
		// Accepting the welcome brings no games question and stores the current version, so the
		// next launch is no longer a first run.
		press(welcome, DialogInterface.BUTTON_POSITIVE);
		assertNull(dialog("Personalize Your Drips"));
		assertEquals(Drip.getAppVersion(app), new Settings("PriretoVersion").ReadSettings(app));
	}

	@Test
	public void anUpgradeShowsWhatsNewAndThenAsksAboutGames() throws Exception {
		// An older stored version makes this run an upgrade.
		new Settings("PriretoVersion").WriteSettings(app, "3.81.9");
		launch();
		AlertDialog news = dialog("What's New");
		assertTrue(((TextView) shadowOf(news).getView()).getText().toString().startsWith("This Version"));
		// The games question waits until What's New has been accepted.
		assertNull(dialog("Personalize Your Drips"));

		press(news, DialogInterface.BUTTON_POSITIVE);
		press(dialog("Personalize Your Drips"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(UserAppsPreferencesData.UserAppsPreferencesInfo.APP_TYPE_MIX, games());
		assertEquals("Got it, now displaying game drips", ShadowToast.getTextOfLatestToast());
		assertEquals(Drip.getAppVersion(app), new Settings("PriretoVersion").ReadSettings(app));
	}

	@Test
	public void aLaterVisitAsksAboutGamesInDripAndInHome() throws Exception {
		laterVisit("3");
		Drip drip = launch().get();
		assertNotNull(dialog("Personalize Your Drips"));
		// Clearing the shown dialogs makes the lookup below find Home's dialog, not Drip's.
		ShadowDialog.reset();

		ListView list = (lead(drip)).getListView();
		TestSupport.waitFor(() -> list.getChildCount() > 2, 20000);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Robolectric.buildActivity(Home.class, TestSupport.nextStarted(5000)).setup();
		press(dialog("Personalize Your Drips"), DialogInterface.BUTTON_NEGATIVE);
		// The negative answer hides game drips.
		assertEquals(UserAppsPreferencesData.UserAppsPreferencesInfo.APP_TYPE_NO_APPS, games());
	}

	@Test
	public void theRateDialogComesBackOnceEnoughArticlesWereRead() throws Exception {
		laterVisit("4");
		ActivityController<Drip> c = launch();
		// Not rated yet (rateAction 99): no conversion popup either.
		assertNull(dialog("Update"));
		// A full restart cycle lets Drip's resume decide on the rate dialog, and two seconds of
		// idling covers any delay it posts.
		c.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(dialog("Like our app?"));

		ListView list = (lead(c.get())).getListView();
		TestSupport.waitFor(() -> list.getChildCount() > 2, 20000);
		// Three articles are opened from the list.
		for (int i = 0; i < 3; i++) list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		while (shadowOf(app).getNextStartedActivity() != null);
		c.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// AppRated holds 3 once the dialog is due, then 1 after the positive answer and 2 after
		// feedback.
		assertEquals("3", new Settings("AppRated").ReadSettings(app));
		press(dialog("Like our app?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=prireto.google.nexus4", TestSupport.nextStarted(5000).getDataString());
		assertEquals("1", new Settings("AppRated").ReadSettings(app));

		// Feedback opens the contact form and is kept as 2.
		splash.createRateDialog(0, c.get(), "", app).show();
		press(dialog("Like our app?"), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_CHOOSER, TestSupport.nextStarted(5000).getAction());
		assertEquals("2", new Settings("AppRated").ReadSettings(app));
	}

	@Test
	public void theConversionPopupRemindsLaterOnceAVisitAndDownloadEndsIt() throws Exception {
		laterVisit("5");
		// AppRated 3 together with visit count 5 brings the Update popup on launch.
		new Settings("AppRated").WriteSettings(app, "3");
		ActivityController<Drip> c = launch();
		press(dialog("Update"), DialogInterface.BUTTON_NEGATIVE);
		// The negative answer sets a reminder instead of ending the popup.
		assertTrue(conversion().mRemindConversionPopup);
		// Within the same visit, a pause and resume shows nothing.
		c.pause().resume();
		assertNull(dialog("Update"));

		fiveDaysLater();
		// Once the last popup is moved back in time and into an earlier visit, the reminder shows
		// again.
		c.pause().resume();
		press(dialog("Update"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(TestSupport.nextStarted(5000).getDataString().startsWith("market://details?id=com.prireto.android.updates&"));
		// The positive answer ends the reminder, and the count of 2 covers both popups shown.
		assertFalse(conversion().mRemindConversionPopup);
		assertEquals(2, conversion().mConvertionPopCount);
		// Once the download was chosen, even a later visit shows no popup.
		fiveDaysLater();
		c.pause().resume();
		assertNull(dialog("Update"));
	}

	private UserAppConversionData.UserAppConversionInfo.AppConversionInfo conversion() {
		return ((UserAppConversionData) UserData.getInstance().getUserData(UserData.AppConversion, false)).getData();
	}

	/** Moves the last popup six days back, and into an earlier visit. */
	private void fiveDaysLater() {
		UserAppConversionData data = (UserAppConversionData) UserData.getInstance().getUserData(UserData.AppConversion, false);
		UserAppConversionData.UserAppConversionInfo.AppConversionInfo info = data.getData();
		// Times are in seconds: 6 * 24 * 60 * 60 = 518400, which is six days.
		info.mLastConvertPopupTime -= 6 * 24 * 60 * 60;
		// Visit 0 places the last popup in an earlier visit than the current one.
		info.mLastConvertPopupVisit = 0;
		// Stored with saveNewData so that the next resume reads the moved values.
		data.saveNewData(info);
	}

	@Test
	public void backAsksBeforeLeavingFromDripAndFromTheList() throws Exception {
		Drip drip = launch().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// A true result means Drip consumed the back key and asked before leaving.
		assertTrue(drip.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		press(dialog("Exit"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(drip.isFinishing());

		Lead lead = lead(drip);
		// The Lead tab raises the same Exit dialog.
		assertTrue(lead.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		press(dialog("Exit"), DialogInterface.BUTTON_POSITIVE);
		// Confirming from the tab finishes the host Drip, not only the tab.
		assertTrue(drip.isFinishing());
		// Leaving also cancels every thumbnail task Lead still holds.
		for (Lead.ThumsDownTask t : Lead.downloadTasks) assertTrue(t.isCancelled());
	}
}
