// Stand-in for AdMob's old Android SDK (com.admob.android.ads): the banner view of the layouts.
// No ad is served here, so once a listener is set the view tells it, on the main thread, that no
// ad came.
package com.admob.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(final AdListener adListener) {
		listener = adListener;
		if (adListener == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == adListener) adListener.onFailedToReceiveAd(AdView.this);
			}
		});
	}
}
