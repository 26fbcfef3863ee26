/*
 * Base request body for social-network login. build picks the subclass that copies the access
 * token into its network-specific field. Each instance describes one device and carries store,
 * sign-up type and free-plan defaults.
 */
package com.alnolia.model.account;

import com.alnolia.services.RequestPayload;
import com.alnolia.utilities.Constants;
import com.alnolia.utilities.social.EngineSocialNetwork;

public class LoginWithSN extends RequestPayload {
	/**
	 * The token is not stored here; only the subclasses keep it.
	 */
	public LoginWithSN(String accessToken, String appVersion) {
		this.accountDevices = new AccountDevice[1];
		this.accountDevices[0] = new AccountDevice(appVersion);
	}

	public static LoginWithSN build(EngineSocialNetwork.SN social, String accessToken, String appVersion) {
		LoginWithSN login = null;
		switch (social) {
			case FACEBOOK:
				login = new LoginWithFacebook(accessToken, appVersion);
				break;
			case LINKEDIN:
				login = new LoginWithLinkedin(accessToken, appVersion);
				break;
		}
		// Null for any network other than Facebook or LinkedIn, since no other case assigns login.
		return login;
	}
	
	public SignUp.RegisteredFrom registeredFrom = (Constants.BUILD_FOR_AMAZON ? SignUp.RegisteredFrom.ANDROID_AMZN : SignUp.RegisteredFrom.ANDROID_GOOGL);
	public SignUp.SignUpType type = SignUp.SignUpType.APPLICANT;
	public SignUp.AccountPlan plan = SignUp.AccountPlan.FREE;
	private AccountDevice[] accountDevices;
}
