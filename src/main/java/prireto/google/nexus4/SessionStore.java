/*
 * LoginButton calls save after each sign-in and each logout; restore writes the saved values back
 * into a Facebook object.
 */
package prireto.google.nexus4;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook session (its token and expiry) in SharedPreferences, so a sign-in outlasts
 * the activity and the process. A logged-out session saves a null token.
 */
public class SessionStore {
	private static final String PREFS = "FacebookSession";
	private static final String TOKEN = "token";
	private static final String EXPIRES = "expires";

	public static void save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes synchronously, so the session is stored before the caller notifies anyone.
		editor.commit();
	}

	public static void restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// With nothing saved, the token is null and the expiry 0, so no signed-in session is
		// restored.
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
	}
}
