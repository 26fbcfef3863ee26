/*
 * Stand-in for Parse crash reporting (com.parse.ParseCrashReporting), which no registry serves.
 * Crash reports would go to the outside Parse service; this plain stand-in only records that
 * reporting was asked for and sends nothing. Only the members the app calls.
 */
package com.parse;

import android.content.Context;

/**
 * enable only sets a private flag that nothing reads.
 */
public class ParseCrashReporting {

	private static boolean enabled;

	public static void enable(Context context) {
		enabled = true;
	}
}
