/*
 * Social login request that also keeps the token in a LinkedIn-specific field.
 */
package com.alnolia.model.account;

class LoginWithLinkedin extends LoginWithSN {

	public LoginWithLinkedin(String accessToken, String appVersion) {
		super(accessToken, appVersion);
		this.linkedinAccessToken = accessToken;
	}
	
	public String linkedinAccessToken;
}
