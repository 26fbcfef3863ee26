/*
 * Holds a latitude and longitude pair in degrees. It is built from a Google Maps LatLng, an
 * Android Location or two raw doubles, and the map item views keep it as their value.
 */
package com.alnolia.ui.profile.list;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class Position {
    public double latitude;
    public double longitude;

    /**
     * A null LatLng or Location gives the point (0, 0) instead of throwing. The result looks the
     * same as a real fix at that spot.
     */
    public Position(LatLng latLng) {
        this.latitude = latLng == null ? 0 : latLng.latitude;
        this.longitude = latLng == null ? 0 : latLng.longitude;
    }

    public Position(Location location) {
        this.latitude = location == null ? 0 : location.getLatitude();
        this.longitude = location == null ? 0 : location.getLongitude();
    }

    public Position(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
