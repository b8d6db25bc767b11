// Stands in for the old Facebook Android SDK's FacebookError: an error the Graph (here the
// Facebook stand-in) answered.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
