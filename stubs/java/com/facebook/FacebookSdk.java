/*
 * Stand-in for the Facebook Android SDK 4.x (com.facebook.FacebookSdk): only what the app calls.
 * Facebook's sign-in service is outside, so the stand-in signs in without a network (see
 * com.facebook.login.LoginManager).
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static Context applicationContext;

	/**
	 * Must run before the login classes are used, as with the real SDK.
	 */
	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}
}
