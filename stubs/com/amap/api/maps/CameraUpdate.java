/*
 * Stand-in for the map SDK's CameraUpdate (com.amap.api.maps): a camera move for AMap.moveCamera.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
	private final CameraPosition position;
	private final LatLng target;
	private final float zoom;

	CameraUpdate(CameraPosition position, LatLng target, float zoom) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
	}

	// A whole position replaces the camera; a target and zoom keep its tilt and bearing.
	CameraPosition apply(CameraPosition current) {
		if (position != null)
			return position;
		return new CameraPosition(target, zoom, current.tilt, current.bearing);
	}
}
