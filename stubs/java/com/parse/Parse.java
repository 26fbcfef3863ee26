/*
 * Stand-in for the Parse Android SDK (com.parse), which no registry serves. Parse is an outside
 * data-store service; the app only initializes it, so this plain stand-in keeps the keys it is
 * given and talks to nothing. Only the members the app calls.
 */
package com.parse;

import android.content.Context;

public class Parse {

	private static Context applicationContext;
	private static String applicationId;
	private static String clientKey;

	public static void initialize(Context context, String applicationId, String clientKey) {
		Parse.applicationContext = context.getApplicationContext();
		Parse.applicationId = applicationId;
		Parse.clientKey = clientKey;
	}
}
