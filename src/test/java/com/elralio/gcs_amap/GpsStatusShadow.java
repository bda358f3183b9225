/*
 * Replaces Robolectric's LocationManager shadow so that GpsStatus listeners keep working.
 * Listeners are held in a list, and getGpsStatus builds a GpsStatus from the current GnssStatus.
 * simulateSatellites swaps in a new status and then tells every listener that the satellite status
 * changed, so any getGpsStatus call from then on sees the new satellites.
 */
package com.elralio.gcs_amap;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's GpsStatus as Android gives it to an app that targets SDK 30 or lower (this app targets
 * 22): Robolectric's own shadow refuses GpsStatus listeners on every device from SDK 31. Registered in
 * robolectric.properties.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
	/**
	 * A plain list: the same listener can be added twice, and each remove takes out one
	 * occurrence.
	 */
	private final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();
	/**
	 * Starts with no satellites, so until simulateSatellites runs, every status reports zero.
	 */
	private GnssStatus status = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus old) {
		// Reaches GpsStatus's static create factory through reflection, passing the current
		// GnssStatus and 0 as the int argument.
		return ReflectionHelpers.callStaticMethod(GpsStatus.class, "create",
				ClassParameter.from(GnssStatus.class, status), ClassParameter.from(int.class, 0));
	}

	/** The phone sees this many GPS satellites, used in its fix. */
	public void simulateSatellites(int count) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 1; i <= count; i++) {
			// Each satellite takes the next number from 1, with the same fixed angles and signal,
			// and is flagged as used in the fix.
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40f, 30f, 90f, true, true, true,
					false, 0f, false, 0f);
		}
		status = builder.build();
		// Walks a copy, so a listener that removes itself during the callback does not break the
		// iteration.
		for (GpsStatus.Listener listener : new ArrayList<GpsStatus.Listener>(listeners)) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}
}
