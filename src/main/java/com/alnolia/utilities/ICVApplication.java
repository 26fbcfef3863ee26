package com.alnolia.utilities;

import android.app.Application;

import com.amazon.device.ads.AdRegistration;
import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseCrashReporting;

/**
 * iCV sub application for universal init (like for instance the Parse data
 * store)
 * 
 */
public class ICVApplication extends Application {

	private static final String AMAZON_AD_KEY = "YOUR_AMAZON_APP_KEY";
	private static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
	private static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";

	@Override
	public void onCreate() {

		FacebookSdk.sdkInitialize(getApplicationContext());
		// Amazon builds skip Parse entirely. Parse crash reporting has to be enabled before
		// Parse.initialize is called.
		if (!Constants.BUILD_FOR_AMAZON) {
			ParseCrashReporting.enable(this);
			Parse.initialize(this, PARSE_APPLICATION_ID, PARSE_CLIENT_KEY);
		}
		// Log the ad sdk callback logs, disable this on production
		AdRegistration.enableLogging(false);

		// Enable test ads, disable this on production
		AdRegistration.enableTesting(false);

		// An IllegalArgumentException for the app key is only logged, so the application still
		// starts.
		try {
			AdRegistration.setAppKey(AMAZON_AD_KEY);
		} catch (IllegalArgumentException e) {
			ICVLog.E(e.getLocalizedMessage(), e);
		}
	}
}
