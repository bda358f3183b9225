/*
 * Stand-in for the map SDK's LatLng (com.amap.api.maps.model), which no registry serves at the API
 * this app calls: a latitude and longitude in degrees.
 */
package com.amap.api.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
