/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps.MapController), which no registry serves: moves
 * and zooms its MapView. Only the members the app calls.
 */
package com.amazon.geo.maps;

public class MapController {

	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public int setZoom(int zoomLevel) {
		view.zoom = zoomLevel;
		view.invalidate();
		return zoomLevel;
	}

	/**
	 * Moves at once: the stand-in does not animate.
	 */
	public void animateTo(GeoPoint point) {
		view.center = point;
		view.invalidate();
	}
}
