/*
 * Plain stand-in for Google Maps (com.google.android.gms.maps.MapView). No map tiles are fetched and
 * nothing is rendered: the view draws a plain map area, and its GoogleMap keeps the markers and the
 * camera. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private GoogleMap map;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the map, or null before onCreate
	 */
	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		map = new GoogleMap(this);
	}

	public void onResume() {
		if (map != null)
			map.setRunning(true);
	}

	public void onDestroy() {
		if (map != null)
			map.setRunning(false);
	}

	/**
	 * Nothing to release: the stand-in holds no tiles or caches.
	 */
	public void onLowMemory() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}
}
