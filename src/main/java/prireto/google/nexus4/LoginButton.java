/*
 * init wires the click listener, so a click does nothing until init is called. A click logs out
 * when fb holds a valid session and otherwise opens Facebook's authorize dialog; either way the
 * session is saved before listeners hear of it.
 */
package prireto.google.nexus4;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;

/**
 * A button that signs the user in to Facebook, or out when a session is open, keeps the session
 * in SessionStore and tells SessionEvents. me is the text Face toasts after such a sign-in; no
 * caller sets it, so Face (which hides this button) shows its own answer instead.
 */
public class LoginButton extends Button {
	public static String me;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Activity activity, final Facebook fb, final String[] permissions) {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fb.isSessionValid()) {
					SessionEvents.onLogoutBegin();
					try {
						// A failing logout is only printed; the state is still saved and
						// onLogoutFinish is still sent.
						fb.logout(activity);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// After logout this stores the cleared token, so a later SessionStore.restore
					// gives no signed-in session.
					SessionStore.save(fb, activity);
					SessionEvents.onLogoutFinish();
				} else {
					fb.authorize(activity, permissions, new BaseDialogListener() {
						@Override
						public void onComplete(Bundle values) {
							// Saved before onLoginSuccess, so a listener that reads SessionStore
							// finds the new token.
							SessionStore.save(fb, activity);
							SessionEvents.onLoginSuccess();
						}

						@Override
						public void onFacebookError(FacebookError e) {
							SessionEvents.onLoginError(e.getMessage());
						}

						@Override
						public void onError(DialogError e) {
							SessionEvents.onLoginError(e.getMessage());
						}
					});
				}
			}
		});
	}
}
