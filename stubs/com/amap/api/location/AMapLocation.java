/*
 * Stand-in for the location SDK's AMapLocation (com.amap.api.location): a fix, as an Android
 * Location.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(Location location) {
		super(location);
	}
}
