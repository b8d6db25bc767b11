// Stand-in for AdMob's old Android SDK (com.admob.android.ads): what an AdView tells about its ads.
package com.admob.android.ads;

public interface AdListener {
	public void onReceiveAd(AdView adView);

	public void onFailedToReceiveAd(AdView adView);

	public void onReceiveRefreshedAd(AdView adView);

	public void onFailedToReceiveRefreshedAd(AdView adView);
}
