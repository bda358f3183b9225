/*
 * Stand-in for the map SDK's PolylineOptions (com.amap.api.maps.model): a line to add to the map.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	float width = 10, zIndex;
	int color = 0xFF000000;
	boolean dotted;

	public PolylineOptions add(LatLng... points) {
		Collections.addAll(this.points, points);
		return this;
	}

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng p : points)
			this.points.add(p);
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	/**
	 * Only kept here: MapView draws every line solid, whereas the SDK dashes a dotted one.
	 */
	public PolylineOptions setDottedLine(boolean dotted) {
		this.dotted = dotted;
		return this;
	}
}
