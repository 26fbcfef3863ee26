/*
 * Signs in to LinkedIn by opening SNLoginActivity on the authorization page, then turns the code
 * that comes back through onActivityResult into an access token kept in memory. login sets
 * loginPending, and onActivityResult acts only on a result with REQUEST_OAUTH while that flag is
 * set. isConnected, getAccessToken and getIdentifier all read the token, and logout drops it.
 */
package com.alnolia.utilities.social;

import android.app.Activity;
import android.content.Intent;

import com.alnolia.ui.ICVActivity;
import com.alnolia.ui.SNLoginActivity;
import com.alnolia.utilities.ICVLog;
import com.linkedin.platform.LinkedInOAuth;

/**
 * LinkedIn through its OAuth web sign-in, shown in SNLoginActivity: the page returns an
 * authorization code, which is turned into the access token.
 */
public class EngineLinkedin extends EngineSocialNetwork {

	/**
	 * This request code ties the sign-in activity's result to this engine; onActivityResult
	 * returns false for any other code.
	 */
	private static final int REQUEST_OAUTH = 0x4c49;

	/**
	 * True only while a login started by this engine waits for its result, so a result is handled
	 * once, and by the engine that asked for it.
	 */
	private boolean loginPending;

	private String accessToken;

	public EngineLinkedin() {
		sn = SN.LINKEDIN;
	}

	@Override
	public void login(ICVActivity activity, LoginListener listener) {
		loginPending = true;
		// The listener is not kept here: the activity must pass it again to onActivityResult,
		// which is where onFinished is called.
		SNLoginActivity.startOAuth(activity, LinkedInOAuth.getAuthorizeUrl(), LinkedInOAuth.getCallbackUrl(),
				LinkedInOAuth.PARAM_CODE, REQUEST_OAUTH);
	}

	@Override
	public void logout(ICVActivity activity) {
		accessToken = null;
	}

	@Override
	public boolean isConnected() {
		return accessToken != null;
	}

	@Override
	public String getAccessToken(ICVActivity activity) {
		return accessToken;
	}

	@Override
	public void getIdentifier(ICVActivity activity, OnGetIdentifierListener listener) {
		// The member id is read from the current token within this call, so the listener runs
		// before getIdentifier returns.
		listener.onGetIdentifier(LinkedInOAuth.getMemberId(accessToken));
	}

	@Override
	public boolean onActivityResult(ICVActivity activity, int requestCode, int resultCode, Intent data, LoginListener listener) {
		if (requestCode != REQUEST_OAUTH || !loginPending)
			return false;
		// The flag is cleared before the exchange, so even a failed exchange ends the pending
		// state and a second delivery of the same result returns false.
		loginPending = false;

		// A cancelled sign-in, or a callback without a code, leaves the engine disconnected.
		String code = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(LinkedInOAuth.PARAM_CODE) : null;
		accessToken = LinkedInOAuth.getAccessToken(code);
		ICVLog.D("LinkedIn login done, connected? " + (accessToken != null));
		// The listener is called whether the exchange succeeded or not, with success meaning a
		// non-null token.
		listener.onFinished(sn, accessToken != null);
		return true;
	}
}
