/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps.ItemizedOverlay), which no registry serves: a
 * layer of markers that a subclass serves through size() and createItem(int). The Amazon build,
 * which alone shows this map, is never made here. Only the members the app calls or overrides.
 */
package com.amazon.geo.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/**
	 * Sets the drawable's bounds so that its bottom centre is the marked point.
	 * 
	 * @return the same drawable; null for null
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		if (drawable != null) {
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		}
		return drawable;
	}

	/**
	 * Reads the items again from size() and createItem(int).
	 */
	protected final void populate() {
		// Items are read and kept here but never drawn, unlike Amazon's overlay, which draws each
		// one with its marker.
		items.clear();
		int count = size();
		for (int i = 0; i < count; i++)
			items.add(createItem(i));
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * @return whether the tap on item index was handled; not by default
	 */
	protected boolean onTap(int index) {
		return false;
	}
}
