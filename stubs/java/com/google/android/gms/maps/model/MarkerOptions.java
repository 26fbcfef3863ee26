/*
 * Plain stand-in for Google Maps (com.google.android.gms.maps.model.MarkerOptions): the
 * description of a marker to add to a map. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	String title;
	String snippet;
	LatLng position;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}
}
