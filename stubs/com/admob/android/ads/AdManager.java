// Stand-in for AdMob's old Android SDK (com.admob.android.ads), which is not served. It keeps the
// publisher id it is given; no ad is ever requested from anywhere.
package com.admob.android.ads;

import android.util.Log;

public class AdManager {
	private static String publisherId;

	public static void setPublisherId(String id) {
		publisherId = id;
		Log.i("AdMobSDK", "publisher id set: " + publisherId);
	}
}
