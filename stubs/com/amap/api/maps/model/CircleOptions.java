/*
 * Stand-in for the map SDK's CircleOptions (com.amap.api.maps.model): a circle to add to the map.
 */
package com.amap.api.maps.model;

public final class CircleOptions {
	LatLng center;
	double radius;
	float strokeWidth, zIndex;
	int strokeColor, fillColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	/**
	 * Only kept here: circles draw in the order added, whereas the SDK orders shapes by zIndex.
	 */
	public CircleOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}
}
