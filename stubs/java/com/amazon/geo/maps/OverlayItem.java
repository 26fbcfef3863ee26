/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps.OverlayItem), which no registry serves: one
 * marker of an ItemizedOverlay. Only the members the app calls.
 */
package com.amazon.geo.maps;

public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
