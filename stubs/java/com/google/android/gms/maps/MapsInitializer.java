/*
 * Plain stand-in for Google Maps (com.google.android.gms.maps.MapsInitializer): makes the
 * factories usable before a map is shown. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	static boolean initialized;

	private MapsInitializer() {
	}

	public static int initialize(Context context) {
		initialized = true;
		return ConnectionResult.SUCCESS;
	}
}
