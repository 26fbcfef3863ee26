/*
 * Plain stand-in for Google Mobile Ads (com.google.android.gms.ads.AdSize): the size of a banner,
 * in dp. Only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdSize {

	/** Width that fills the parent. */
	static final int FULL_WIDTH = -1;

	public static final AdSize BANNER = new AdSize(320, 50);
	/** Full width; 50 dp high, the banner's own height. */
	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, 50);

	final int width;
	final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
