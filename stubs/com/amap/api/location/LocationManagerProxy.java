/*
 * Stand-in for the location SDK's LocationManagerProxy (com.amap.api.location), which no registry
 * serves: hands on to Android's LocationManager and gives each fix to the listener as an
 * AMapLocation in map coordinates, as the SDK does: the GPS fix turned through the app's own grid
 * (ChinaOffsetMap over R.raw.chinaoffset).
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elralio.gcs_amap.ChinaOffsetMap;
import com.elralio.gcs_amap.R;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private final LocationManager manager;
	private final ChinaOffsetMap gpsToMap;
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		gpsToMap = new ChinaOffsetMap(context.getResources().openRawResource(R.raw.chinaoffset));
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		LocationListener forward = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				double[] map = new double[2];
				// The grid gives longitude in map[0] and latitude in map[1], the order they go in.
				gpsToMap.GetLonLatAfterOffset(location.getLongitude(), location.getLatitude(), map);
				AMapLocation fix = new AMapLocation(location);
				fix.setLongitude(map[0]);
				fix.setLatitude(map[1]);
				listener.onLocationChanged(fix);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.onStatusChanged(provider, status, extras);
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.onProviderEnabled(provider);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.onProviderDisabled(provider);
			}
		};
		// Registering a listener again drops its earlier forwarder first, so it gets one callback
		// per fix.
		removeUpdates(listener);
		listeners.put(listener, forward);
		manager.requestLocationUpdates(provider, minTime, minDistance, forward);
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = listeners.remove(listener);
		if (forward != null)
			manager.removeUpdates(forward);
	}

	public void destory() {
		for (LocationListener forward : listeners.values())
			manager.removeUpdates(forward);
		listeners.clear();
	}
}
