/*
 * Gives Facebook dialog listeners an empty onCancel, so subclasses such as LoginButton's sign-in
 * listener write only onComplete and the error callbacks.
 */
package prireto.google.nexus4;

import com.facebook.android.Facebook;

/**
 * The base of the app's Facebook dialog listeners: a dialog the user cancels needs nothing done.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {
	@Override
	public void onCancel() {
	}
}
