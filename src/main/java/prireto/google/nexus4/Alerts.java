/*
 * Shows the app's dialogs: a general HTML alert whose dismissal can start a manual games fetch,
 * and a conversion popup that asks the user to install a separate updates app.
 * tryToConvertUserToConsolidated runs the checks in shouldShowConversionPopUp, records this
 * showing's time and visit in the stored conversion data, and then shows the popup. Each popup
 * choice writes the remind flag back into that same stored data, and the next check reads it.
 */
package prireto.google.nexus4;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.List;

public class Alerts {
	
	/**
	 * Key in the private preferences file read by shouldShowConversionPopUp, holding the minimum
	 * visit count before the popup may appear; while it is absent the check returns false.
	 */
	public static final String CONS_CONV_MIN_VISIT_KEY = "CONS_CONV_MIN_VISIT";

	/**
	 * Renders body as HTML in a custom TextView so its links work. OK and cancel both go to
	 * fecthGamer, so either way of closing the dialog has the same effect.
	 */
	public static void showAlert(String title, String body, Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setIcon(R.drawable.icon);
		TextView text = new TextView(ctx);
		text.setCompoundDrawablePadding(50);
		text.setPadding(10, 0, 10, 0);
		text.setTextColor(ctx.getResources().getColor(R.color.white));
		text.setText(Html.fromHtml(body));
		// LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps; without
		// it the links show but do nothing.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		builder.setView(text);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				fecthGamer(title, ctx);
				
			}});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				fecthGamer(title, ctx);				
			}});
		AlertDialog ad = builder.create();
	    ad.show();
	   
	}

	/**
	 * Only a dialog titled "What's New" (case ignored) has a follow-up: when the stored games
	 * value is still -1, a manual fetch is started.
	 */
	private static void fecthGamer(String title, Context ctx) {
		if(title.equalsIgnoreCase("What's New")){
			UserAppsPreferencesData userAppsPrefsData = (UserAppsPreferencesData) UserData.getInstance().getUserData(UserData.AppsPreferences);
			if(userAppsPrefsData.getData().games == -1){
				userAppsPrefsData.fetchManually(ctx);
			}
		}
	}


	
	public static void tryToConvertUserToConsolidated(final Context ctx) {
		if(shouldShowConversionPopUp(ctx)){
			UserAppConversionData uac = (UserAppConversionData) UserData.getInstance().getUserData(UserData.AppConversion,false);
			// Records this showing against the current stats before the dialog appears, so the
			// five-day and same-visit checks in shouldShowConversionPopUp block an immediate
			// repeat.
			uac.updateConversionPopupTimeAndVisit((UserStatsData.UserStatsInfo.StatsInfo) UserData.getInstance().getUserData(UserData.Stats).getData());
			showConvertPopup(ctx, uac.getData().mConvertionPopCount);					
		}	
	}
	
	/**
	 * attempt is used only as the label of the analytics events; it does not change the dialog.
	 */
	private static void showConvertPopup(final Context ctx, final long attempt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Update");
		builder.setMessage(
					"We apologize, but this version will stop being supported soon.\n" +
				"To keep using Prireto, please download our new app!"
				);
    	builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	SafeGoogleAnalyticsTracker.getInstance().trackEvent("Conv Popup","Download",Long.toString(attempt),1);
            	Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse("market://details?id=com.prireto.android.updates&referrer=utm_source%3DPrireto%26utm_medium%3DConvert-distributed%26utm_campaign%3DPopup"));
				// The market: scheme needs a store app to handle it; if startActivity throws, the
				// same intent is retried with the https page for the same package.
				try{
					ctx.startActivity(i);
				}catch(Exception e){
					i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.prireto.android.updates&referrer=utm_source%3DPrireto%26utm_medium%3DConvert-distributed%26utm_campaign%3DPopup"));
					ctx.startActivity(i);
				}
				UserAppConversionData.UserAppConversionInfo.AppConversionInfo uci = (UserAppConversionData.UserAppConversionInfo.AppConversionInfo) (((UserData.getInstance().getUserData(UserData.AppConversion,false)).getData()));
    			// Download and cancel clear the remind flag, so shouldShowConversionPopUp returns
    			// false from then on; only "Remind me later" keeps it set.
    			uci.mRemindConversionPopup = false;
    		   ((UserAppConversionData)UserData.getInstance().getUserData(UserData.AppConversion)).saveNewData(uci);
            }
        });
    	builder.setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {  
            	SafeGoogleAnalyticsTracker.getInstance().trackEvent("Conv Popup","Remind",Long.toString(attempt),1);
            	UserAppConversionData.UserAppConversionInfo.AppConversionInfo uci = (UserAppConversionData.UserAppConversionInfo.AppConversionInfo) (((UserData.getInstance().getUserData(UserData.AppConversion,false)).getData()));
    			uci.mRemindConversionPopup = true;
    		   ((UserAppConversionData)UserData.getInstance().getUserData(UserData.AppConversion)).saveNewData(uci);
            }
        });
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				SafeGoogleAnalyticsTracker.getInstance().trackEvent("Conv Popup","Cancel",Long.toString(attempt),1);
            	UserAppConversionData.UserAppConversionInfo.AppConversionInfo uci = (UserAppConversionData.UserAppConversionInfo.AppConversionInfo) (((UserData.getInstance().getUserData(UserData.AppConversion,false)).getData()));
    			uci.mRemindConversionPopup = false;
    		   ((UserAppConversionData)UserData.getInstance().getUserData(UserData.AppConversion)).saveNewData(uci);
			}
		});
    	builder.show();
		
	}
	
	/**
	 * Returns true only when every check passes. Example: rateAction set and not 99, remind flag
	 * on, installed eight days ago, last shown six days ago at visit 2, now on visit 4, updates
	 * app not installed and min visits 3 gives true.
	 */
	public static boolean shouldShowConversionPopUp(Context context) {
		boolean res = false;
		// A null rateAction, or the value 99, skips every check and returns false.
		if(splash.rateAction != null) 
		if (splash.rateAction != 99){
			
			UserAppConversionData aci = (UserAppConversionData) UserData.getInstance().getUserData(UserData.AppConversion,false);
			UserAppConversionData.UserAppConversionInfo.AppConversionInfo ac = aci.getData();
			UserStatsData usd = (UserStatsData) UserData.getInstance().getUserData(UserData.Stats,false);
			UserStatsData.UserStatsInfo.StatsInfo si = usd.getData();
			
			if(!ac.mRemindConversionPopup) return false;
			// Times are compared in seconds: 60*60*24*5 = 432000, so a popup last shown 400000
			// seconds ago is still blocked.
			int five_days_in_seconds = 60*60*24*5;
			if((System.currentTimeMillis()/1000 - ac.mLastConvertPopupTime) < five_days_in_seconds) return false;
			if((System.currentTimeMillis()/1000 - si.mInstallTime) < five_days_in_seconds) return false;
			// Blocks a second popup during the same visit count that recorded the last one.
			if(ac.mLastConvertPopupVisit == si.mVisitCount) return false;
			
			// Skip the popup when the new app is already installed
			List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
			for (PackageInfo packageInfo : packs) {
				if(packageInfo.packageName.equalsIgnoreCase("com.prireto.android.updates"))
					return false;
			}
						
			int min_visits = context.getSharedPreferences("Prireto", Context.MODE_PRIVATE).getInt(CONS_CONV_MIN_VISIT_KEY, -1);
			// A missing preference (-1) returns res, which is still false at this point.
			if(min_visits == -1) return res;
			return (si.mVisitCount >= min_visits);
		}
		
		return res;
	}

}
