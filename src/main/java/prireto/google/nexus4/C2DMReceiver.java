/*
 * Handles two C2DM broadcasts inside onReceive on the main thread. A registration answer updates
 * the stored registration id through UserC2DMData. A received message becomes a notification that
 * opens Home on the latest drips, with the post id in the intent's extras.
 */
package prireto.google.nexus4;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Receives what Google's C2DM service sends: the answer to UserC2DMData's REGISTER/UNREGISTER,
 * and the pushes of new drips (extras "id", "title" and "notification_level").
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			UserC2DMData userC2DMData = (UserC2DMData) UserData.getInstance().getUserData(UserData.C2DM, false);
			// The stored info is changed in place and written back with saveNewData, so its other
			// fields keep their values.
			UserC2DMData.UserC2DMInfo.C2DMInfo c2dmInfo = userC2DMData.getData();
			// An "error" answer saves nothing, so the data stays unsynced and is registered again.
			if (intent.getStringExtra("registration_id") != null) {
				c2dmInfo.registrationId = intent.getStringExtra("registration_id");
				userC2DMData.saveNewData(c2dmInfo);
			} else if (intent.getStringExtra("unregistered") != null) {
				c2dmInfo.registrationId = null;
				userC2DMData.saveNewData(c2dmInfo);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			showNotification(context, intent.getStringExtra("id"), intent.getStringExtra("title"),
					intent.getStringExtra("notification_level"));
		}
	}

	/**
	 * The notification's id is the post id, as Home.removeNotification cancels it.
	 */
	private void showNotification(Context context, String postId, String title, String notificationLevel) {
		// Integer.valueOf throws NumberFormatException for a null or non-numeric id, and then 100
		// is kept: "4521" gives 4521, and "abc" gives 100.
		int notificationID = 100;
		try {
			notificationID = Integer.valueOf(postId);
		} catch (NumberFormatException e) {}

		Intent homeIntent = new Intent(context, Home.class);
		homeIntent.setData(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI);
		homeIntent.putExtra("origin", Home.ORIGIN_NOTIFICATION);
		homeIntent.putExtra("id", postId);
		homeIntent.putExtra("notification_level", notificationLevel);
		// A receiver's context has no task of its own, so the activity has to start in a new one.
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The post id is also the PendingIntent's request code, so each post keeps its own extras;
		// two posts sharing a code would let FLAG_UPDATE_CURRENT overwrite the other's id.
		Notification.Builder builder = new Notification.Builder(context)
			.setSmallIcon(R.drawable.icon)
			.setTicker(title)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(title)
			.setContentIntent(PendingIntent.getActivity(context, notificationID, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT))
			.setAutoCancel(true);
		// The sound plays unless the user turned notificationSound off; an unset preference counts
		// as on.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notificationSound", true)) {
			builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.droplet_new));
		}

		NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NM.notify(notificationID, builder.getNotification());
	}
}
