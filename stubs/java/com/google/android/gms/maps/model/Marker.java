/*
 * Stand-in for Google Maps (com.google.android.gms.maps.model.Marker): a marker placed on a map,
 * returned by GoogleMap.addMarker. It copies the options, so later changes to them do not move it.
 * The getters are what the map stand-in draws from.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final String title;
	private final String snippet;
	private final LatLng position;

	public Marker(MarkerOptions options) {
		this.title = options.title;
		this.snippet = options.snippet;
		this.position = options.position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}
}
