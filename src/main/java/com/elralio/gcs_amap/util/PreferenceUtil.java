package com.elralio.gcs_amap.util;

import android.content.Context;

/**
 * Strings kept in the app's own preference file.
 */
public class PreferenceUtil {

	private static final String NAME = "ElralioGCSPrefs";

	/** null when the key was never saved */
	public static String getString(String key, Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.getString(key, null);
	}

	public static void putString(String key, String value, Context context) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}
}
