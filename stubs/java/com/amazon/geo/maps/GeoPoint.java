/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps.GeoPoint), which no registry serves: a point in
 * microdegrees. The Amazon build, which alone shows this map, is never made here. Only the
 * members the app calls.
 */
package com.amazon.geo.maps;

public class GeoPoint {

	final int latitudeE6;
	final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
