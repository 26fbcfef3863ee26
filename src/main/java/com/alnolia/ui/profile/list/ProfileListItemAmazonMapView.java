/*
 * Shows and records a single map position using the Amazon maps API. initialize finds the MapView,
 * sets zoom 13, attaches a fresh my-location overlay and then calls forceReset to draw the pin.
 * When no value was given, the first location fix becomes the value and onValueChanged is
 * reported. forceReset swaps the marker overlay and pans to the point, and tapping the pin opens a
 * dialog with its coordinates. forceReset uses viewMap and map, so initialize must run before it.
 */
package com.alnolia.ui.profile.list;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.MyLocationOverlay;
import com.amazon.geo.maps.OverlayItem;
import com.alnolia.R;

import java.util.ArrayList;

public class ProfileListItemAmazonMapView extends ProfileListItemPositionView {

    private MapView viewMap;

    private MapController map;

    /**
     * The overlay holding the current pin. It is kept so that forceReset can remove it before
     * adding its replacement, which leaves at most one pin overlay from this class on the map.
     */
    private MarkerOverlay marker;

    /**
     * Current position returned by getValue. It stays null until a value is passed in or the first
     * location fix arrives.
     */
    private Position value;

    private MyLocationOverlay overlayMyLocation;

    public ProfileListItemAmazonMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProfileListItemAmazonMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileListItemAmazonMapView(Context context) {
        super(context);
    }

    @Override
    public void setup(FragmentManager fm, String title) {
        super.setup(fm, title);
    }    

    @Override
    public void initialize(String name, final Position initialValue) {
        super.initialize(name, initialValue);
        value = initialValue;

        viewMap = (MapView) findViewById(R.id.map);
        map = viewMap.getController();
        map.setZoom(13);

        // Each initialize builds a new location layer, so the previous one is stopped and removed.
        if (overlayMyLocation != null) {
            overlayMyLocation.disableMyLocation();
            viewMap.getOverlays().remove(overlayMyLocation);
        }
        // Only the first fix is adopted: once value is non-null, later fixes just go through the
        // overlay's own handling in super.
        overlayMyLocation = new MyLocationOverlay(getContext(), viewMap) {
            @Override
            public void onLocationChanged(Location location) {
                super.onLocationChanged(location);
                if (value == null) {
                    value = new Position(location);
                    onValueChanged();
                }
            }
        };
        viewMap.getOverlays().add(overlayMyLocation);
        overlayMyLocation.enableMyLocation();
        
        // A null value draws nothing and leaves the map where the controller put it, so the first
        // fix above can still fill it in.
        forceReset(value);
    }

    @Override
    public void forceReset(Position newValue) {
        // Sets the inherited initialValue as well as the current value, so both hold the new
        // position.
        initialValue = newValue;
        value = newValue;
        if (value != null) {
            if (marker != null) {
                viewMap.getOverlays().remove(marker);
            }            
            // GeoPoint takes coordinates in microdegrees
            GeoPoint point = new GeoPoint((int) (value.latitude * 1E6), (int) (value.longitude * 1E6));

            // The title is null and the snippet is the "lat,lon" text that onTap shows in its
            // dialog.
            OverlayItem item = new OverlayItem(point, null, new StringBuilder().append(value.latitude).append(",").append(value.longitude).toString());
            // boundCenterBottom anchors the drawable's bottom centre on the point, so the pin's
            // tip marks the position.
            marker = new MarkerOverlay(getResources().getDrawable(R.drawable.place));
            marker.addOverlay(item);

            viewMap.getOverlays().add(marker);
            map.animateTo(point);
        }
    }

    @Override
    public Position getValue() {
        return value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        // The overlay is null if initialize never ran. Otherwise this stops the location updates
        // started in initialize.
        if (overlayMyLocation != null) {
            overlayMyLocation.disableMyLocation();
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public boolean isValueNull(Position value) {
        return value == null;
    }

    /**
     * Item overlay backed by a plain list. The base class reads the items back through size and
     * createItem.
     */
    private class MarkerOverlay extends ItemizedOverlay<OverlayItem> {

        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        public MarkerOverlay(Drawable marker) {
            super(ItemizedOverlay.boundCenterBottom(marker));
        }

        public MarkerOverlay(Drawable marker, Context context) {
            super(ItemizedOverlay.boundCenterBottom(marker));
        }

        public void addOverlay(OverlayItem overlay) {
            mOverlays.add(overlay);
            // populate makes the base class re-read size and createItem. Without it, an added item
            // would not be drawn or tappable.
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        @Override
        protected boolean onTap(int i) {
            // Shows the tapped item's title and snippet in a dialog. Returning true marks the tap
            // as handled.
            OverlayItem item = mOverlays.get(i);
            AlertDialog.Builder dialog = new AlertDialog.Builder(ProfileListItemAmazonMapView.this.getContext());
            dialog.setTitle(item.getTitle());
            dialog.setMessage(item.getSnippet());
            dialog.show();
            return true;
        }
    }

}
