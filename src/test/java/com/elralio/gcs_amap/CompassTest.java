package com.elralio.gcs_amap;

import static org.junit.Assert.*;
import static com.elralio.gcs_amap.SettingsTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.MAVLink.Messages.MAVLink;
import com.MAVLink.Messages.MAVLink.ac2modes;
import com.elralio.gcs_amap.comms.AutoParamSetting;
import com.elralio.gcs_amap.comms.ConfigBluetooth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import copter.CopterStandIn;

/** The compass check and compass calibration screens, opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {
	AppHarness h = new AppHarness();
	SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);

	@Before
	public void setUp() {
		// The phone's accelerometer and compass, which the screens ask for by the old SensorListener API.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
	}

	@After
	public void tearDown() {
		cleanUp(h);
	}

	/** The screen of this type that `from` started (not for a result). */
	static Intent next(Activity from, Class<?> type) {
		Intent i;
		while (!(i = shadowOf(from).getNextStartedActivity()).getComponent().getClassName().equals(type.getName()))
			;
		return i;
	}

	void sense(int type, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
				.setValues(values).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensors.getDefaultSensor(type));
	}

	/** The phone laid on each of its six sides in turn, until the screen moves on to the heading check. */
	void turnPhone(ConfigActivity check) throws Exception {
		final View heading = check.findViewById(R.id.config_step2_btns);
		assertNotEquals(View.VISIBLE, heading.getVisibility());
		float g = 9.8f;
		for (float[] side : new float[][] { { g, 0, 0 }, { -g, 0, 0 }, { 0, g, 0 }, { 0, -g, 0 }, { 0, 0, g }, { 0, 0, -g } }) {
			sense(Sensor.TYPE_ACCELEROMETER, side);
			AppHarness.idle(250);
		}
		waitFor(2000, new Callable<Boolean>() {
			public Boolean call() {
				return heading.getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Android destroys a screen that has closed. */
	static void destroy(Activity a) {
		built.removeIf(c -> c.get() == a && c.pause().stop().destroy() != null);
	}

	Button b(String name) {
		return h.field(name);
	}

	/** The phone points this many degrees from north (the old API smooths its last readings). */
	void point(float bearing) {
		for (int i = 0; i < 15; i++) {
			sense(Sensor.TYPE_ORIENTATION, bearing, 0, 0);
			AppHarness.idle(20);
		}
	}

	@Test
	public void checkScreenMarksHeadingsFromYawLessPhoneBearing() throws Exception {
		// The copter turns only in the air: up, in loiter the yaw bar turns it left, then it is locked.
		h.start();
		waitFor(5000, () -> MAVLink.ch3in == 1100 && MAVLink.satellites == 10);
		b("btnArm").performClick();
		waitFor(3000, () -> MAVLink.armed);
		b("btnTakeoff").performClick();
		waitFor(6000, () -> b("btnRTL").isEnabled());
		b("btnLoiter").performClick();
		waitFor(3000, () -> MAVLink.mode == ac2modes.LOITER);
		View yaw = h.field("myYawScroll");
		AppHarness.touch(yaw, MotionEvent.ACTION_DOWN, 0, 0);
		waitFor(5000, () -> ConfigActivity.YAW < -100);
		AppHarness.touch(yaw, MotionEvent.ACTION_UP, 0, 0);
		b("btnArm").performClick();
		press(dialog("上锁"), DialogInterface.BUTTON_POSITIVE);
		waitFor(3000, () -> !MAVLink.armed);
		AppHarness.idle(500);
		float copter = ConfigActivity.YAW;
		point(copter);
		b("btnConfig").performClick();
		Activity settings = shown(h.main);
		settings.findViewById(R.id.btn_other_compass).performClick();
		ConfigActivity check = shown(settings);
		turnPhone(check);

		// The phone turns so that the copter faces ahead of it, right, back and left (the phone then
		// past 280 degrees); each is marked.
		int[] marks = { R.id.ot_test_ahead, R.id.ot_test_right, R.id.ot_test_bottom, R.id.ot_test_left };
		for (int i = 0; i < 4; i++) {
			float bearing = ((copter - 90 * i) % 360 + 720) % 360;
			assertTrue(i < 3 || bearing > 280);
			point(bearing);
			final TextView mark = (TextView) check.findViewById(marks[i]);
			waitFor(1500, new Callable<Boolean>() {
				public Boolean call() {
					return mark.getCurrentTextColor() == Color.GREEN;
				}
			});
			for (int j = i + 1; j < 4; j++)
				assertNotEquals(Color.GREEN, ((TextView) check.findViewById(marks[j])).getCurrentTextColor());
			if (i == 1) {
				// Leaving before all four are seen warns; carrying on keeps the screen.
				check.findViewById(R.id.reg_back_btn).performClick();
				AlertDialog warn = dialog("磁罗盘校准操作未完成");
				press(warn, DialogInterface.BUTTON_NEGATIVE);
				assertFalse(warn.isShowing());
				assertFalse(check.isFinishing());
			}
		}
		check.findViewById(R.id.fg_btn_next_step_success).performClick();
		assertEquals(ConfigBluetooth.COMMPASS_FINISH, shadowOf(check).getResultCode());
		back(settings, check);
		AppHarness.idle(50);
		// Settings closes and the main screen goes on to the basic parameter screen.
		assertTrue(settings.isFinishing());
		assertEquals(AutoParamSetting.class.getName(),
				shadowOf(h.main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Destroyed, the check screen's heading loop ends.
		destroy(check);
		waitFor(1000, () -> !check.thread.isAlive());
	}

	@Test
	public void calibrationFitsAndWritesTheCompassOffsets() throws Exception {
		h.start();
		press(prompt(h), DialogInterface.BUTTON_POSITIVE);
		ConfigActivity check = show(next(h.main, ConfigActivity.class));
		turnPhone(check);
		for (int run = 0; run < 2; run++) {
			check.findViewById(R.id.fg_btn_next_step_falied).performClick();
			TestActivity cal = show(shadowOf(check).getNextStartedActivity());
			if (run == 0) {
				// Left after the level stage and opened again, the screen marks no stage yet.
				TextView red = cal.redMsg;
				AppHarness.idleUntil(15000, () -> red.getText().toString().endsWith("√"));
				cal.findViewById(R.id.test_back_btn).performClick();
				destroy(cal);
				check.findViewById(R.id.fg_btn_next_step_falied).performClick();
				cal = show(shadowOf(check).getNextStartedActivity());
				AppHarness.idle(300);
				assertFalse(cal.redMsg.getText().toString().endsWith("√"));
			}

			// The copter turns level, then nose down, 10 s each and over again, while its raw IMU streams;
			// a second calibration fits only its own samples.
			waitFor(40000, new Callable<Boolean>() {
				public Boolean call() {
					return dialog("磁罗盘校准完成") != null;
				}
			});
			Set<Integer> colours = new HashSet<Integer>();
			for (Object p : cal.drawView.getXys())
				colours.add(ReflectionHelpers.getField(p, "c"));
			assertEquals(new HashSet<Integer>(Arrays.asList(Color.GREEN, Color.RED)), colours);
			assertTrue(cal.redMsg.getText().toString().endsWith("√"));
			assertTrue(cal.greenMsg.getText().toString().endsWith("√"));

			// The offsets go on being resent after the screen has closed: the first ones lost on the air
			// (second run) arrive; with the bridge gone (first run) the resending ends once Android
			// reports the link lost, the reconnect's success held back.
			if (run == 0)
				h.copter.stop();
			else
				h.copter.loseWritesUntil = System.currentTimeMillis() + 1500;
			press(dialog("磁罗盘校准完成"), DialogInterface.BUTTON_POSITIVE);
			assertTrue(cal.isFinishing());
			destroy(cal);
			if (run == 0) {
				waitFor(3000, () -> h.text("tvSatcount").isEmpty());
				h.newBridge();
				h.linkLost();
				while (Global.BLUE_TOOTH_CONNECTION)
					shadowOf(Looper.getMainLooper()).runOneTask();
				Thread.sleep(600);
				for (StackTraceElement[] t : Thread.getAllStackTraces().values())
					for (StackTraceElement e : t)
						assertFalse(e.getClassName().startsWith(TestActivity.class.getName()));
				assertTrue(Global.rCompassParamList.isEmpty());
				waitFor(5000, () -> Global.BLUE_TOOTH_CONNECTION);
				continue;
			}
			waitFor(5000, new Callable<Boolean>() {
				public Boolean call() {
					return Global.CompassParamList.isEmpty() && Global.rCompassParamList.size() == 3;
				}
			});
			assertEquals(CopterStandIn.MAG_OFS_X, Global.rCompassParamList.get("COMPASS_OFS_X"), 3);
			assertEquals(CopterStandIn.MAG_OFS_Y, Global.rCompassParamList.get("COMPASS_OFS_Y"), 3);
			assertEquals(CopterStandIn.MAG_OFS_Z, Global.rCompassParamList.get("COMPASS_OFS_Z"), 3);
		}

		// Back on the check screen, now calibrated, leaving needs no warning and goes on to the parameters.
		AppHarness.idle(100);
		check.findViewById(R.id.fg_btn_next_step_success).performClick();
		assertTrue(check.isFinishing());
		AppHarness.idle(50);
		assertEquals(AutoParamSetting.class.getName(),
				shadowOf(h.main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
