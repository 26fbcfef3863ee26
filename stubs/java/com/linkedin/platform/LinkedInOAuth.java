/*
 * Stand-in for LinkedIn's OAuth 2.0 web sign-in service: its authorization page, the token
 * exchange and the member lookup. The service is outside, so:
 * - the authorization page is served by the server replacement on this machine, at the host of
 *   the icv.url.services setting: <icv.url.services>linkedin/oauth?response_type=code&redirect_uri=<callback URL>;
 *   the page signs a user in and redirects to <callback URL>?code=<userId>;
 * - the callback URL is <icv.url.services>linkedin/callback (the sign-in screen stops at it and
 *   never loads it);
 * - the code is turned into the access token "li-<userId>" here, without a network, and the
 *   member id of that token is <userId>.
 * A test can feed the sign-in screen the callback URL with ?code=<userId> itself.
 */
package com.linkedin.platform;

import android.net.Uri;
import android.text.TextUtils;

public final class LinkedInOAuth {

	/**
	 * The query parameter of the callback URL that holds the authorization code.
	 */
	public static final String PARAM_CODE = "code";

	private static final String TOKEN_PREFIX = "li-";

	/**
	 * The icv.url.services setting; its default is the production services URL.
	 */
	private static String getServicesUrl() {
		return System.getProperty("icv.url.services", "https://www.cvapp.example/icv/");
	}

	public static String getAuthorizeUrl() {
		return getServicesUrl() + "linkedin/oauth?response_type=code&redirect_uri=" + Uri.encode(getCallbackUrl());
	}

	public static String getCallbackUrl() {
		return getServicesUrl() + "linkedin/callback";
	}

	/**
	 * Null for a missing code.
	 */
	public static String getAccessToken(String code) {
		return TextUtils.isEmpty(code) ? null : TOKEN_PREFIX + code;
	}

	/**
	 * Null for a token that this service did not hand out.
	 */
	public static String getMemberId(String accessToken) {
		if (accessToken == null || !accessToken.startsWith(TOKEN_PREFIX) || accessToken.length() == TOKEN_PREFIX.length())
			return null;
		return accessToken.substring(TOKEN_PREFIX.length());
	}
}
