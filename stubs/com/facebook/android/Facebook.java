// Stands in for the old Facebook Android SDK's Facebook class (sign-in, Graph requests, dialogs),
// which is not served. It reaches no network: a sign-in is granted at once, and the signed-in
// user's profile is the JSON the run gives in the system property facebook.me.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private static final long SESSION_MILLIS = 60L * 24 * 60 * 60 * 1000;
	// Posts made through the feed dialog, by post id, as the Graph answers them.
	private static final Map<String, String> posts = new ConcurrentHashMap<String, String>();

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorize(activity, permissions, 0, listener);
	}

	// Neither the Facebook app nor a login dialog exists here, so the user is taken to agree at
	// once, whichever way activityCode asks for, and a new session is granted.
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + SESSION_MILLIS;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(SESSION_MILLIS / 1000));
		listener.onComplete(values);
	}

	// authorize starts no activity here, so no result ever comes back to finish a sign-in.
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Only the two fields are cleared and context goes unused here; the SDK's logout also clears
	 * cookies and asks the server to expire the session.
	 */
	public void logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
	}

	// Answers as the Graph does: the object at graphPath as JSON, or an error object.
	public String request(String graphPath) throws MalformedURLException, IOException {
		if (!isSessionValid()) {
			return error("OAuthException", "An active access token must be used to query information.");
		}
		if (graphPath.equals("me")) {
			String me = System.getProperty("facebook.me");
			return me != null ? me : error("OAuthException", "No profile is given for the signed-in user (facebook.me).");
		}
		// Unlike the SDK, which fetches any path from the Graph, only me and posts made through
		// dialog are found here.
		String post = posts.get(graphPath);
		return post != null ? post : error("GraphMethodException", "Unsupported get request: " + graphPath);
	}

	// Only the feed dialog exists: it publishes params as a post of the signed-in user.
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("An active access token must be used to publish."));
			return;
		}
		if (!action.equals("feed")) {
			listener.onError(new DialogError("No " + action + " dialog here."));
			return;
		}
		// Post ids here are numbered from the static map's size (post1, post2, and so on), so they
		// are shared by every Facebook instance and are not ids from the Graph.
		String postId = "post" + (posts.size() + 1);
		JSONObject post = new JSONObject();
		try {
			post.put("id", postId);
			for (String key : parameters.keySet()) {
				post.put(key, parameters.getString(key));
			}
		} catch (JSONException e) {
			listener.onError(new DialogError(e.getMessage()));
			return;
		}
		posts.put(postId, post.toString());
		Bundle values = new Bundle();
		values.putString("post_id", postId);
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	private static String error(String type, String message) {
		return "{\"error\":{\"type\":" + JSONObject.quote(type) + ",\"message\":" + JSONObject.quote(message) + "}}";
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
