/*
 * Stand-in for Amazon Maps (com.amazon.geo.maps.Overlay), which no registry serves: the base type
 * of the layers held in MapView.getOverlays(). The app uses it only as that type.
 */
package com.amazon.geo.maps;

public abstract class Overlay {
}
