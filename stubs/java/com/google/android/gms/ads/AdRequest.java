/*
 * Plain stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest): an ad request with
 * no targeting. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
