/*
 * Stand-in for the Facebook Android SDK 4.x access token (com.facebook.AccessToken): the token
 * string, the user id it belongs to, and the current token of the process.
 */
package com.facebook;

public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final String token;
	private final String userId;

	public AccessToken(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Null when nobody is signed in.
	 */
	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}
}
