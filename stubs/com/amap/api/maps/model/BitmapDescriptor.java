/*
 * Stand-in for the map SDK's BitmapDescriptor (com.amap.api.maps.model): an image for the map,
 * here the app's drawable resource id.
 */
package com.amap.api.maps.model;

public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
