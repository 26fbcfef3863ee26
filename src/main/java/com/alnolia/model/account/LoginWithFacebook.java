/*
 * Social login request that also keeps the token in a Facebook-specific field.
 */
package com.alnolia.model.account;

class LoginWithFacebook extends LoginWithSN {

	public LoginWithFacebook(String accessToken, String appVersion) {
		super(accessToken, appVersion);
		this.facebookAccessToken = accessToken;
	}
	
	public String facebookAccessToken;
}
