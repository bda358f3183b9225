/*
 * Stand-in for the map SDK's LocationSource (com.amap.api.maps): what gives the map the phone's
 * position. AMap activates it when its my-location layer is enabled.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}

	void activate(OnLocationChangedListener listener);

	void deactivate();
}
