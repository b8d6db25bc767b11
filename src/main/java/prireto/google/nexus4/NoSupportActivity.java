/*
 * Shows a dialog saying this version is no longer supported and offers to open the store page of a
 * replacement app. setSupported stores the flag in shared preferences.
 * startIfNotSupportedAndReturn reads the flag, launches this activity when it is false, and
 * returns true so the caller can stop its own startup. Each showing of the dialog bumps a counter
 * that is reported when Download is tapped; both Download and cancel finish the activity.
 */
package prireto.google.nexus4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NoSupportActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Update");
		builder.setMessage("We apologize, but this version is no longer supported." +"\n"+ "To keep using Newsfeed, please download our new app!");

		((UserAppConversionData) UserData.getInstance().getUserData(UserData.AppConversion,false)).incrementConverionSceenCount();

		builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				long seen = ((UserAppConversionData) UserData.getInstance().getUserData(UserData.AppConversion,false)).getData().mConvertionScreenCount;		
				SafeGoogleAnalyticsTracker.getInstance().trackEvent("Consolidated", "Conversion Screen", Long.toString(seen), 1);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse("market://details?id=com.prireto.android.updates&referrer=utm_source%3DPrireto%26utm_medium%3DConvert-distributed%26utm_campaign%3DScreen"));

				// The market: scheme needs an app-store handler. If starting it throws, the same
				// page is tried as an https web address.
				try {
					startActivity(intent);
				} catch (Exception e) {
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.prireto.android.updates&referrer=utm_source%3DPrireto%26utm_medium%3DConvert-distributed%26utm_campaign%3DScreen"));
					startActivity(intent);
				}
				NoSupportActivity.this.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				NoSupportActivity.this.finish();
			}
		});
		// Cancelable, so the back key triggers the OnCancelListener above and closes the activity.
		builder.setCancelable(true);
		builder.show();
	}
	
	public static void setSupported(boolean supported,Context ctx) {
		ctx.getSharedPreferences("Prireto", Context.MODE_PRIVATE).edit().putBoolean("SUPPORTED", supported).commit();
	}

	/**
	 * Reads the supported flag from SharedPreferences and returns true if the app is not supported,
	 * starting NoSupportActivity in that case.
	 */
	
	public static boolean startIfNotSupportedAndReturn(Activity ctx){
		// A missing flag defaults to true, so until setSupported(false) is stored the app counts
		// as supported.
		boolean supported = ctx.getSharedPreferences("Prireto", Context.MODE_PRIVATE).getBoolean("SUPPORTED", true);
		if (!supported)
		{
			startNotSupportActivity(ctx);
			return true;
		}
		else
			return false;
	}
	
	
	private static void startNotSupportActivity(Activity ctx){
		Intent intent = new Intent(ctx.getApplicationContext(), NoSupportActivity.class);
		ctx.startActivity(intent);
	}
}
