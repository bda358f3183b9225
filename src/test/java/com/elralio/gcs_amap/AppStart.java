package com.elralio.gcs_amap;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine (not part of the ordinary test run): MainActivity under Robolectric,
 * the copter stand-in on the other end of the Bluetooth link. Prints once a second what the main screen
 * shows, and every line the app speaks. After 6 s it taps Arm, and once armed Take-off, as a user would.
 * Run: mvn -q test -Dtest=AppStart [-Dstart.seconds=20]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void run() throws Exception {
		int seconds = Integer.parseInt(System.getProperty("start.seconds", "20"));
		AppHarness app = new AppHarness();
		app.start();
		boolean tookOff = false;
		for (int s = 1; s <= seconds; s++) {
			AppHarness.idle(1000);
			Button arm = app.field("btnArm"), takeoff = app.field("btnTakeoff");
			if (s >= 6 && app.text("tv_arm").equals("解锁") && arm.isEnabled() && !tookOff) {
				System.out.println("      taps Arm");
				arm.performClick();
			} else if (!tookOff && takeoff.isEnabled()) {
				System.out.println("      taps Take-off");
				takeoff.performClick();
				tookOff = true;
			}
			System.out.println(String.format("%3ds | mode %s | %s | sats %s | battery %s | alt %s | speed %s | distance %s | time %s",
					s, app.text("tvMyMode"), app.text("tv_arm"), app.text("tvSatcount"),
					app.text("batteryVolt"), app.text("tvAlt"), app.text("tvSpeed"),
					app.text("tvdistance"), app.text("tvFlyTime")));
			for (String line : app.spokenSinceLast()) {
				System.out.println("      says: " + line);
			}
		}
		app.stop();
	}
}
