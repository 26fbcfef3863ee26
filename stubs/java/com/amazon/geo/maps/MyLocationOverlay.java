/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps.MyLocationOverlay), which no registry serves: the
 * layer of the device's own location. Once enabled, it receives the location fixes of the
 * platform LocationManager in onLocationChanged. Only the members the app calls or overrides.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final Context context;
	private final MapView mapView;
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	/**
	 * Needs the host's location permission, as the platform's location updates do.
	 * 
	 * @return whether any location provider is enabled
	 */
	public boolean enableMyLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;
		for (String provider : manager.getProviders(true)) {
			manager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			enabled = true;
		}
		return enabled;
	}

	/**
	 * Stops the location updates that enableMyLocation asked for.
	 */
	public void disableMyLocation() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The fix is only kept and the view redrawn; nothing draws it, unlike Amazon's overlay,
		// which marks the location on the map.
		lastFix = location;
		mapView.invalidate();
	}
}
