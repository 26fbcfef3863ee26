/*
 * Plain stand-in for Google Play services common (com.google.android.gms.common.ConnectionResult).
 * Only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
