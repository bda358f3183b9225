/*
 * Holds static flags, settings and parameter maps that screens and the Bluetooth threads read and
 * write directly, plus small helpers that format numbers for display and speech. The parameter
 * maps are Collections.synchronizedMap wrappers: each single call locks the map, but iterating one
 * needs a synchronized block on the map itself.
 */
package com.elralio.gcs_amap;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared state of all screens and threads, with unit and number helpers.
 */
public class Global {

	public static boolean IS_PUT_UP_DP = false;// 是否需要对频
	/**
	 * volatile so that a write made on one thread is seen by the others.
	 */
	public static volatile boolean BLUE_TOOTH_CONNECTION = false;
	public static String MAC;
	/** true: lengths in feet, speeds in mph */
	public static boolean METRICCONVERSION = false;
	public static float rateX = 1, rateY = 1, fontrate = 1;
	public static int ScreenWidth, ScreenHeight;
	public static int sensor_x, sensor_y, sensor_z;
	public static String BATTERY_CHANGE_TEXT = "";

	/** Parameters read from the copter; null until param_value fills them */
	public static Map<String, Float> PIDParamList = Collections
			.synchronizedMap(new HashMap<String, Float>());
	/** Parameter writes awaiting their echo, oldest first */
	public static Map<String, Float> ParamList = Collections
			.synchronizedMap(new LinkedHashMap<String, Float>());
	/** Compass parameter writes awaiting their echo */
	public static Map<String, Float> CompassParamList = Collections
			.synchronizedMap(new HashMap<String, Float>());
	public static String CompassParamListStr = "";
	/** Compass parameters echoed back */
	public static Map<String, Float> rCompassParamList = Collections
			.synchronizedMap(new HashMap<String, Float>());

	/** Length in metres as display text; feet use the factor 3.3 */
	public static String getALT(int m) {
		// The cast truncates: 10 m gives "33ft" and 1 m gives "3ft".
		return METRICCONVERSION ? (int) (m * 3.3f) + "ft" : m + "m";
	}

	public static String getDistance(int m) {
		return getALT(m);
	}

	/** Speed in km/h as display text; mph with 3.3 ft a metre and 5280 ft a mile */
	public static String getSpeed(int kmh) {
		// 100 km/h gives 62.5, which the cast truncates to "62mph".
		return METRICCONVERSION ? (int) (kmh * 3300 / 5280f) + "mph" : kmh + "km/h";
	}

	/** Number for speech: one decimal, none when whole */
	public static String floatToStringA(float f) {
		// Rounding to tenths comes first, so 2.96 becomes 30 tenths and "3", while 2.94 gives
		// "2.9".
		int tenths = Math.round(f * 10);
		return tenths % 10 == 0 ? String.valueOf(tenths / 10) : String.valueOf(tenths / 10f);
	}

	/** value as a percentage of range, held within 0..100; -1 when range is not positive */
	public static float valueToPer(float value, float range) {
		// The negated test also sends a NaN range to -1.
		if (!(range > 0))
			return -1;
		// A value of 50 in a range of 200 gives 25; a value of 300 in a range of 200 is held at
		// 100.
		return Math.max(0, Math.min(100, value * 100 / range));
	}

	public static void mysleep(long ms) {
		try {
			// An interrupt ends the sleep early; its stack trace is printed and the caller is not
			// told.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
