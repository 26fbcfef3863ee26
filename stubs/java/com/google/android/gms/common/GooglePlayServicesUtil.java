/*
 * Stand-in for Google Play services common (com.google.android.gms.common.GooglePlayServicesUtil).
 * The map stand-in in com.google.android.gms.maps is always present with this build, so Play
 * services answer available. Only the members the app calls.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
