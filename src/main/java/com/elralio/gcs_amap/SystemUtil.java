/*
 * Two static helpers, one for view visibility and one for the phone's vibrator.
 */
package com.elralio.gcs_amap;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

public class SystemUtil {

	/** Views followed by one visibility (View.VISIBLE, INVISIBLE or GONE) that all of them take */
	public static void setVisibility(Object... viewsThenVisibility) {
		int last = viewsThenVisibility.length - 1;
		// The last argument must be an Integer, or a ClassCastException is thrown; an empty call
		// fails on index -1.
		int visibility = (Integer) viewsThenVisibility[last];
		for (int i = 0; i < last; i++) {
			((View) viewsThenVisibility[i]).setVisibility(visibility);
		}
	}

	/** Vibrates for ms milliseconds */
	public static void shake(Context context, long ms) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrator.vibrate needs the VIBRATE permission.
		vibrator.vibrate(ms);
	}
}
