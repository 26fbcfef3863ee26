/*
 * Stand-in for the Facebook Android SDK 4.x login manager (com.facebook.login.LoginManager).
 * Facebook's sign-in service is outside, so no network is used: logInWithReadPermissions records
 * the request and starts the stand-in sign-in screen (com.facebook.FacebookActivity) for a result
 * under LOGIN_REQUEST_CODE; when that result comes back through the activity's onActivityResult
 * and the CallbackManager, RESULT_OK signs in signedInUserId with the access token
 * "fb-<signedInUserId>", and any other result is a cancel. Under Robolectric a test feeds the
 * result back itself, and may set signedInUserId first.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;

public class LoginManager {

	/**
	 * The real SDK's login request code (0xface).
	 */
	public static final int LOGIN_REQUEST_CODE = 0xface;

	/**
	 * The Facebook user who signs in.
	 */
	public static volatile String signedInUserId = "100000000000001";

	private static LoginManager instance;

	/**
	 * True while a login waits for its result. The stand-in grants whatever permissions are asked.
	 */
	private boolean loginPending;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (!FacebookSdk.isInitialized())
			throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				return LoginManager.this.onActivityResult(resultCode, callback);
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		loginPending = true;
		activity.startActivityForResult(new Intent(activity, FacebookActivity.class), LOGIN_REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	/**
	 * False when no login is waiting for a result.
	 */
	private boolean onActivityResult(int resultCode, FacebookCallback<LoginResult> callback) {
		if (!loginPending)
			return false;
		loginPending = false;

		if (resultCode == Activity.RESULT_OK) {
			String userId = signedInUserId;
			AccessToken accessToken = new AccessToken("fb-" + userId, userId);
			AccessToken.setCurrentAccessToken(accessToken);
			callback.onSuccess(new LoginResult(accessToken));
		} else
			callback.onCancel();
		return true;
	}
}
