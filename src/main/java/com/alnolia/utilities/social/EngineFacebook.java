/*
 * Implements the shared social network engine for Facebook on top of the SDK's LoginManager and
 * AccessToken. login registers a fresh CallbackManager and starts the SDK login; the host activity
 * must then pass its onActivityResult here, which feeds the result to that manager and reports
 * success or cancel to the listener. Connection state, token and user id all come from the SDK's
 * current access token, so they reflect any login in the app, not only one made here.
 */
package com.alnolia.utilities.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alnolia.ui.ICVActivity;
import com.alnolia.utilities.ICVLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook through its SDK: the login screen is the SDK's, and the signed-in session is the SDK's
 * current access token.
 */
public class EngineFacebook extends EngineSocialNetwork {

	private static final String URL_FACEBOOK_PAGE = "https://www.facebook.com/cvapp.example";

	private static final List<String> PERMISSIONS = Arrays.asList("public_profile", "email");

	/**
	 * Exists only while a login started by this engine waits for its result, so a result is
	 * handled once, and by the engine that asked for it.
	 */
	private CallbackManager callbackManager;

	private LoginListener listener;

	public EngineFacebook() {
		// sn is inherited and tags every onFinished report.
		sn = SN.FACEBOOK;
	}

	@Override
	public void login(ICVActivity activity, LoginListener listener) {
		this.listener = listener;
		// A new manager for each login, so a result reaches only the callback of the latest login.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				ICVLog.D("Facebook login done for user " + result.getAccessToken().getUserId());
				EngineFacebook.this.listener.onFinished(sn, true);
			}

			@Override
			public void onCancel() {
				EngineFacebook.this.listener.onFinished(sn, false);
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS);
	}

	@Override
	public void logout(ICVActivity activity) {
		LoginManager.getInstance().logOut();
	}

	@Override
	public boolean isConnected() {
		return AccessToken.getCurrentAccessToken() != null;
	}

	@Override
	public String getAccessToken(ICVActivity activity) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null ? accessToken.getToken() : null;
	}

	@Override
	public void getIdentifier(ICVActivity activity, OnGetIdentifierListener listener) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Reports synchronously, with null when nobody is signed in.
		listener.onGetIdentifier(accessToken != null ? accessToken.getUserId() : null);
	}

	@Override
	public boolean onActivityResult(ICVActivity activity, int requestCode, int resultCode, Intent data, LoginListener listener) {
		if (callbackManager == null)
			return false;

		// The callback reports to this field, so the listener passed here replaces the one given
		// to login.
		this.listener = listener;
		boolean handled = callbackManager.onActivityResult(requestCode, resultCode, data);
		// Cleared only when the SDK took the result, so a result for an unrelated request code
		// leaves the login waiting.
		if (handled)
			callbackManager = null;
		return handled;
	}

	/**
	 * Opens the app's Facebook page.
	 */
	public void like(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_FACEBOOK_PAGE));
		activity.startActivity(intent);
	}
}
