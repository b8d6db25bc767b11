// Stand-in for Google Analytics for Android v1 (com.google.android.apps.analytics), which is not
// served. No hit leaves the device: each hit is written to the log. Visitor-scope custom variables
// are kept in SharedPreferences, so they last across runs as the library's do.
package com.google.android.apps.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final int VISITOR_SCOPE = 1;
	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker instance;

	private String accountId;
	private SharedPreferences visitorVars;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
		visitorVars = context.getSharedPreferences("google_analytics_visitor_vars", Context.MODE_PRIVATE);
		Log.i(TAG, "session started for " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, accountId + " event: " + category + " / " + action + " / " + label + " / " + value);
	}

	public void trackPageView(String page) {
		Log.i(TAG, accountId + " page view: " + page);
	}

	/**
	 * Only visitor-scope variables are kept; the others belong to a session or a page, which the
	 * stand-in does not send anywhere.
	 */
	public boolean setCustomVar(int index, String name, String value, int scope) {
		Log.i(TAG, accountId + " custom var " + index + " (scope " + scope + "): " + name + " = " + value);
		if (scope == VISITOR_SCOPE) {
			visitorVars.edit().putString("var" + index, value).commit();
		}
		return true;
	}

	/**
	 * The stored visitor-scope value, or null if none was set.
	 */
	public String getVisitorCustomVar(int index) {
		return visitorVars.getString("var" + index, null);
	}

	public void stopSession() {
		Log.i(TAG, "session stopped for " + accountId);
	}
}
