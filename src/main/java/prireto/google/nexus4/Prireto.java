/*
 * Sets up crash reporting before anything else. It keeps the application context in a static field
 * for code that has no context of its own, such as SafeGoogleAnalyticsTracker.getInstance().
 */
package prireto.google.nexus4;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application. ACRA keeps crash reports on the device only: no form key, no form URI and no
 * mail address, so no report sender is set up.
 */
@ReportsCrashes(formKey = "")
public class Prireto extends Application {
	private static final String SUPPORT_EMAIL = "support@newsapp.example";

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		// Static helpers that read context, such as isDemo, need this step to have run; before it,
		// getContext returns null.
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * A debuggable build is a demo build.
	 */
	public static boolean isDemo() {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Opens an e-mail to the support address, naming the product and the app version.
	 */
	public static void StartContactUsActivity(Context ctx) {
		UserDeviceData.UserDeviceInfo.DeviceInfo deviceInfo = ((UserDeviceData)UserData.getInstance().getUserData(UserData.Device)).getData();
		String about = deviceInfo.FULL_PRODUCT_NAME + " app, version " + Drip.getAppVersion(ctx);
		// ACTION_SENDTO with a mailto URI offers only apps that handle mail, and the chooser lets
		// the user pick one.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Contact us: " + about);
		// The body opens with two blank lines, so the user types above the product and package
		// details.
		intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + about + " (package " + deviceInfo.PACKAGE_NAME + ")");
		ctx.startActivity(Intent.createChooser(intent, "Contact us via:"));
	}
}
