/*
 * Static lists hold the listeners for the life of the process. Each notify method calls them in
 * the order they were added, on the caller's thread.
 */
package prireto.google.nexus4;

import java.util.ArrayList;

/**
 * Tells the registered listeners when a Facebook sign-in succeeds or fails and when a logout
 * begins and finishes.
 */
public class SessionEvents {
	private static ArrayList<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		// Duplicates are not checked, so a listener added twice is told twice, and no listener is
		// ever removed.
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		// LoginButton calls this after SessionStore.save, so listeners see the stored session.
		for (AuthListener listener : authListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : authListeners) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : logoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : logoutListeners) {
			listener.onLogoutFinish();
		}
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public static interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}
}
