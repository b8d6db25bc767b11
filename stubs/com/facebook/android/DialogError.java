// Stands in for the old Facebook Android SDK's DialogError: a dialog of the Facebook stand-in
// that could not be shown.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
