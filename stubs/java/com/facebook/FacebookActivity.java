/*
 * Stand-in for the Facebook Android SDK 4.x sign-in screen (com.facebook.FacebookActivity, which
 * the app's manifest declares). Facebook's sign-in service is outside: this screen signs the
 * user in at once and returns RESULT_OK to the activity that started it; LoginManager then hands
 * out the token of its signed-in user.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
