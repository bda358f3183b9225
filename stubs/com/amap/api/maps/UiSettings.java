/*
 * Stand-in for the map SDK's UiSettings (com.amap.api.maps): the map's control switches, kept only.
 */
package com.amap.api.maps;

public class UiSettings {
	boolean allGestures = true, zoomControls = true, myLocationButton;

	public void setAllGesturesEnabled(boolean enabled) {
		allGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
