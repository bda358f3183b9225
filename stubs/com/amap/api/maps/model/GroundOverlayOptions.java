/*
 * Stand-in for the map SDK's GroundOverlayOptions (com.amap.api.maps.model): an image laid on the
 * map at a point, with a width in metres.
 */
package com.amap.api.maps.model;

public final class GroundOverlayOptions {
	BitmapDescriptor image;
	LatLng position;
	float width, anchorU, anchorV, zIndex;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	public GroundOverlayOptions position(LatLng position, float width) {
		this.position = position;
		this.width = width;
		return this;
	}

	/**
	 * Only kept here: MapView always centres the image on the position, whereas the SDK puts this
	 * point of the image there.
	 */
	public GroundOverlayOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public GroundOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
