// Stand-in for the old Facebook Android SDK (com.facebook.android), written for this project from its callers; not the vendor's code.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
