/*
 * Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads), which no registry serves. The
 * ad service is outside; this plain stand-in keeps the registration settings and serves no ads.
 * Only the members the app calls.
 */
package com.amazon.device.ads;

public class AdRegistration {

	private static boolean logging;
	private static boolean testing;
	private static String appKey;

	/**
	 * Only stores the flag, which nothing here reads, whereas Amazon's SDK then turns on its own
	 * logging.
	 */
	public static void enableLogging(boolean enable) {
		logging = enable;
	}

	public static void enableTesting(boolean enable) {
		testing = enable;
	}

	/**
	 * @throws IllegalArgumentException
	 *             for a null or empty key
	 */
	public static void setAppKey(String key) throws IllegalArgumentException {
		if (key == null || key.trim().length() == 0)
			throw new IllegalArgumentException("The Amazon ad app key must not be empty");
		appKey = key;
	}
}
