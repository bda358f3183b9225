/*
 * Stand-in for the map SDK's MyLocationStyle (com.amap.api.maps.model): how the phone's position
 * is shown.
 */
package com.amap.api.maps.model;

public final class MyLocationStyle {
	private BitmapDescriptor icon;
	private int radiusFillColor;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	/**
	 * Only kept here: no accuracy circle is drawn, whereas the SDK fills one with this colour.
	 */
	public MyLocationStyle radiusFillColor(int color) {
		radiusFillColor = color;
		return this;
	}

	public BitmapDescriptor getMyLocationIcon() {
		return icon;
	}
}
