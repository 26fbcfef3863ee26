/*
 * Stand-in for the Amazon Mobile Ads SDK (com.amazon.device.ads.AdError), which no registry
 * serves: why an ad failed to load. Only the members the app calls.
 */
package com.amazon.device.ads;

public class AdError {

	private final String message;

	AdError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
