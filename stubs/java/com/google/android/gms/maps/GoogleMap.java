/*
 * Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap). A map is a renderer, so this
 * plain stand-in keeps the map's state (markers and camera), and its
 * my-location layer reports the device's location fixes from the platform LocationManager while
 * the MapView is running. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final MapView view;

	final List<Marker> markers = new ArrayList<Marker>();
	LatLng cameraTarget;
	float cameraZoom = 2;

	private boolean myLocationEnabled;
	private boolean running;
	private boolean listening;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (onMyLocationChangeListener != null)
				onMyLocationChangeListener.onMyLocationChange(location);
		}
	};

	GoogleMap(MapView view) {
		this.view = view;
	}

	/**
	 * Needs the host's location permission, as the platform's location updates do.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		updateLocationUpdates();
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public void clear() {
		markers.clear();
		view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
		view.invalidate();
	}

	/**
	 * Called by MapView: location fixes are listened to only between its onResume and onDestroy.
	 */
	void setRunning(boolean running) {
		this.running = running;
		updateLocationUpdates();
	}

	private void updateLocationUpdates() {
		boolean listen = myLocationEnabled && running;
		if (listen == listening)
			return;
		LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		if (listen) {
			for (String provider : manager.getProviders(true))
				manager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		} else {
			manager.removeUpdates(locationListener);
		}
		listening = listen;
	}
}
