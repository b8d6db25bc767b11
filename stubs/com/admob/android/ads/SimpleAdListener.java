// Stand-in for AdMob's old Android SDK (com.admob.android.ads): an AdListener that does nothing,
// for listeners to extend.
package com.admob.android.ads;

public class SimpleAdListener implements AdListener {
	public void onReceiveAd(AdView adView) {}

	public void onFailedToReceiveAd(AdView adView) {}

	public void onReceiveRefreshedAd(AdView adView) {}

	public void onFailedToReceiveRefreshedAd(AdView adView) {}
}
