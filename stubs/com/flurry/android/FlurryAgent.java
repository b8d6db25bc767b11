// Stand-in for the Flurry analytics SDK (com.flurry.android), which is not served. Sessions are
// written to the log; nothing leaves the device.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static int openSessions = 0;

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
		Log.i("FlurryAgent", "session started for " + apiKey + " by " + context.getClass().getSimpleName() + ", open: " + openSessions);
	}

	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0) openSessions--;
		Log.i("FlurryAgent", "session ended by " + context.getClass().getSimpleName() + ", open: " + openSessions);
	}
}
