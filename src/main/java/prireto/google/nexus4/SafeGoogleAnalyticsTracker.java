/*
 * Shares one wrapper: getInstance builds it on first use, and stopSession drops it. Each forwarded
 * call runs inside a try that logs a warning and returns normally, so callers need no error
 * handling of their own.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Wraps the analytics tracker so that none of its failures reach the screens. The first
 * getInstance after start or after stopSession starts a new session.
 */
public class SafeGoogleAnalyticsTracker {
	private static final String ACCOUNT_ID = "GOOGLE_ANALYTICS_ACCOUNT_ID";
	private static SafeGoogleAnalyticsTracker instance;

	private GoogleAnalyticsTracker tracker;

	private SafeGoogleAnalyticsTracker(Context context) {
		tracker = GoogleAnalyticsTracker.getInstance();
		try {
			// A failed start is only logged; the wrapper is still built, and later calls still
			// reach the tracker.
			tracker.startNewSession(ACCOUNT_ID, context.getApplicationContext());
		} catch (Exception e) {
			Log.w("SafeGoogleAnalyticsTracker", "startNewSession failed", e);
		}
	}

	/**
	 * Synchronized, so two first calls cannot build two wrappers and start two sessions. The
	 * context is used only when the wrapper is built.
	 */
	public static synchronized SafeGoogleAnalyticsTracker getInstance(Context context) {
		if (instance == null) instance = new SafeGoogleAnalyticsTracker(context);
		return instance;
	}

	public static SafeGoogleAnalyticsTracker getInstance() {
		// Needs Prireto.onCreate to have stored the application context.
		return getInstance(Prireto.getContext());
	}

	public void trackEvent(String category, String action, String label, int value) {
		try {
			tracker.trackEvent(category, action, label, value);
		} catch (Exception e) {
			Log.w("SafeGoogleAnalyticsTracker", "trackEvent failed", e);
		}
	}

	public void trackPageView(String page) {
		try {
			tracker.trackPageView(page);
		} catch (Exception e) {
			Log.w("SafeGoogleAnalyticsTracker", "trackPageView failed", e);
		}
	}

	public void setCustomVar(int index, String name, String value, int scope) {
		try {
			tracker.setCustomVar(index, name, value, scope);
		} catch (Exception e) {
			Log.w("SafeGoogleAnalyticsTracker", "setCustomVar failed", e);
		}
	}

	/**
	 * Null when the variable was never set or the tracker fails.
	 */
	public String getVisitorCustomVar(int index) {
		try {
			return tracker.getVisitorCustomVar(index);
		} catch (Exception e) {
			Log.w("SafeGoogleAnalyticsTracker", "getVisitorCustomVar failed", e);
			return null;
		}
	}

	public static synchronized void stopSession() {
		if (instance == null) return;
		try {
			instance.tracker.stopSession();
		} catch (Exception e) {
			Log.w("SafeGoogleAnalyticsTracker", "stopSession failed", e);
		}
		// Cleared even when stopSession fails, so the next getInstance always builds a new
		// wrapper.
		instance = null;
	}
}
