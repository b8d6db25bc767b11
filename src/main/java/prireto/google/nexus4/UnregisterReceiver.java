/*
 * Unregisters the user's C2DM record when a broadcast's data string contains unregisterC2DM. Other
 * broadcasts are ignored.
 */
package prireto.google.nexus4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnregisterReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getDataString().contains("unregisterC2DM")) {
			UserC2DMData userC2DMData = (UserC2DMData) UserData.getInstance().getUserData(UserData.C2DM);
			userC2DMData.unregister();
		}
	}

}
