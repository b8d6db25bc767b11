// Stands in for the old Facebook Android SDK's AsyncFacebookRunner: runs a Graph request of the
// Facebook stand-in on a thread of its own and hands the answer to a listener.
package com.facebook.android;

import java.io.IOException;

public class AsyncFacebookRunner {
	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(fb.request(graphPath));
				} catch (IOException e) {
					// An IOException goes to onFacebookError here; the SDK's RequestListener has a
					// separate onIOException for it.
					listener.onFacebookError(new FacebookError(e.getMessage()));
				}
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response);

		public void onFacebookError(FacebookError e);
	}
}
