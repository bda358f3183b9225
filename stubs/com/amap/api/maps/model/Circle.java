/*
 * Stand-in for the map SDK's Circle (com.amap.api.maps.model): a circle on the map.
 */
package com.amap.api.maps.model;

public final class Circle {
	private final CircleOptions options;

	public Circle(CircleOptions options) {
		this.options = options;
	}

	public void setCenter(LatLng center) {
		// The circle moves only at MapView's next redraw, whereas the SDK moves it on screen at
		// once.
		options.center = center;
	}

	public LatLng getCenter() {
		return options.center;
	}

	public double getRadius() {
		return options.radius;
	}

	public float getStrokeWidth() {
		return options.strokeWidth;
	}

	public int getStrokeColor() {
		return options.strokeColor;
	}

	public int getFillColor() {
		return options.fillColor;
	}
}
