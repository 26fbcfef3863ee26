/*
 * Plain stand-in for Google Maps (com.google.android.gms.maps.MapView). No map tiles are fetched:
 * the view draws a plain map area with the GoogleMap's markers placed around its camera target
 * (Web Mercator at the camera's zoom). Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends View {

	private GoogleMap map;
	private final Paint paintMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
		setupPaints();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupPaints();
	}

	private void setupPaints() {
		paintMarker.setColor(Color.RED);
		paintText.setColor(Color.BLACK);
		paintText.setTextSize(12 * getResources().getDisplayMetrics().density);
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
		if (map == null || map.cameraTarget == null)
			return;
		float density = getResources().getDisplayMetrics().density;
		double worldSize = 256 * Math.pow(2, map.cameraZoom) * density;
		double centerX = worldX(map.cameraTarget) * worldSize;
		double centerY = worldY(map.cameraTarget) * worldSize;
		for (Marker marker : map.markers) {
			if (marker.getPosition() == null)
				continue;
			float x = (float) (getWidth() / 2.0 + worldX(marker.getPosition()) * worldSize - centerX);
			float y = (float) (getHeight() / 2.0 + worldY(marker.getPosition()) * worldSize - centerY);
			canvas.drawCircle(x, y, 6 * density, paintMarker);
			if (marker.getSnippet() != null)
				canvas.drawText(marker.getSnippet(), x + 10 * density, y, paintText);
		}
	}

	private static double worldX(LatLng point) {
		return (point.longitude + 180) / 360;
	}

	private static double worldY(LatLng point) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
