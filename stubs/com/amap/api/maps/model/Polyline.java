/*
 * Stand-in for the map SDK's Polyline (com.amap.api.maps.model): a line on the map.
 */
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
	private final List<Polyline> map;
	private final PolylineOptions options;

	/** Made by AMap.addPolyline, which keeps it in the list given. */
	public Polyline(List<Polyline> map, PolylineOptions options) {
		this.map = map;
		this.options = options;
	}

	public void remove() {
		// The line leaves the list with no redraw, so it stays on screen until MapView next draws;
		// the SDK removes it at once.
		map.remove(this);
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public int getColor() {
		return options.color;
	}

	public float getWidth() {
		return options.width;
	}
}
