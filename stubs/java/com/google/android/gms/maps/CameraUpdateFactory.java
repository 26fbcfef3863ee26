/*
 * Plain stand-in for Google Maps (com.google.android.gms.maps.CameraUpdateFactory). As with the
 * library, MapsInitializer.initialize must have run first. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/**
	 * @throws IllegalStateException
	 *             before MapsInitializer.initialize has run
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		if (!MapsInitializer.initialized)
			throw new IllegalStateException("CameraUpdateFactory is not initialized");
		return new CameraUpdate(latLng, zoom);
	}
}
