/*
 * Shows and records a single map position using a Google Maps MapView. The calls must come in
 * order: onCreate finds and creates the MapView, then setup gets the GoogleMap from it, then
 * initialize turns on my-location and calls forceReset. If no value was given, the first location
 * fix becomes the value and is reported. forceReset clears the map, places one marker and moves
 * the camera there. The other lifecycle callbacks are forwarded to the MapView.
 */
package com.alnolia.ui.profile.list;

import android.app.FragmentManager;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alnolia.R;

public class ProfileListItemGoogleMapView extends ProfileListItemPositionView {

    private MapView viewMap;

    private GoogleMap map;

    /**
     * Reused across forceReset calls. Each call rewrites its snippet and position before adding
     * it.
     */
    private MarkerOptions marker;

    private Position value;

    public ProfileListItemGoogleMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProfileListItemGoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileListItemGoogleMapView(Context context) {
        super(context);
    }

    @Override
    public void setup(FragmentManager fm, String title) {
        super.setup(fm, title);
        // viewMap is assigned in onCreate, so onCreate must have run before setup.
        map = viewMap.getMap();
    }

    @Override
    public void initialize(String name, final Position initialValue) {
        super.initialize(name, initialValue);
        value = initialValue;

        map.setMyLocationEnabled(true);
        // Only the first fix is adopted. Once value is non-null, later fixes change nothing here.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (value == null) {
                    value = new Position(location);
                    onValueChanged();
                }
            }
        });
        forceReset(value);
    }

    @Override
    public void forceReset(Position newValue) {
        initialValue = newValue;
        value = newValue;
        if (value != null) {
            // Clearing first removes the previous marker, so at most one marker is left.
            map.clear();
            LatLng point = new LatLng(newValue.latitude, newValue.longitude);
            if (marker == null) {
                marker = new MarkerOptions();
            }

            marker.title(null);
            // The snippet is the "lat,lon" text, for example "48.8566,2.3522".
            marker.snippet(new StringBuilder().append(value.latitude).append(",").append(value.longitude).toString());
            marker.position(point);

            map.addMarker(marker);
            // Jumps without animation to zoom 13, the same zoom the Amazon view uses.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 13));
        }
    }

    @Override
    public Position getValue() {
        return value;
    }

    @Override
    public boolean isValueNull(Position value) {
        return value == null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        viewMap = (MapView) findViewById(R.id.map);
        viewMap.onCreate(savedInstanceState);

        // Prepares the maps library for use with this context.
        MapsInitializer.initialize(getContext());
    }

    @Override
    public void onResume() {
        viewMap.onResume();
    }

    @Override
    public void onDestroy() {
        viewMap.onDestroy();
    }

    @Override
    public void onLowMemory() {
        viewMap.onLowMemory();
    }

}
