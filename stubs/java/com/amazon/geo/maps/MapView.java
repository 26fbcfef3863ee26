/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps.MapView), which no registry serves. It keeps the
 * map's state (centre, zoom, overlays) and fetches no tiles. The Amazon build, which alone shows
 * this map, is never made here. Only the members the app calls.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	GeoPoint center;
	int zoom;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}
}
