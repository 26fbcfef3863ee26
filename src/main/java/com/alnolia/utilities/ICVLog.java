/*
 * Sends messages to the Android log under one shared tag, skipping debug output whenever the
 * production flag is set.
 */
package com.alnolia.utilities;

import android.util.Log;

/**
 * Utility for handling logging
 * 
 */
public class ICVLog {

	public static void D(String msg) {
		if (Constants.BUILD_FOR_PRODUCTION)
			return;
		Log.d(Constants.TAG, msg);
	}

	public static void E(String msg) {
		Log.e(Constants.TAG, msg);
	}

	public static void E(String msg, Exception e) {
		E(msg);
		Log.e(Constants.TAG, e.getMessage(), e);
	}

}
