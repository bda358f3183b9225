/*
 * Stand-in for the map SDK's GroundOverlay (com.amap.api.maps.model): an image laid on the map.
 */
package com.amap.api.maps.model;

public final class GroundOverlay {
	private final GroundOverlayOptions options;
	private float bearing;

	public GroundOverlay(GroundOverlayOptions options) {
		this.options = options;
	}

	public void setPosition(LatLng position) {
		// The overlay moves only at MapView's next redraw, whereas the SDK moves it on screen at
		// once.
		options.position = position;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getBearing() {
		return bearing;
	}

	public float getWidth() {
		return options.width;
	}

	public BitmapDescriptor getImage() {
		return options.image;
	}
}
