/*
 * Runs one connected flight on the main screen against the copter that AppHarness brings up. It
 * seeds a saved take-off point, starts the app, then clicks buttons and dispatches touches. After
 * each step it waits with idleUntil until the readouts, the map overlays or MAVLink's static
 * channel and position fields show the copter's answer. All steps share one harness and one
 * MAVLink state, so their order is load-bearing: arm before take-off, and loiter before the
 * sticks, follow-me and fly-to. The small helpers only wrap harness field lookups, find polylines
 * by colour and parse metre readouts.
 */
package com.elralio.gcs_amap;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.MAVLink.Messages.MAVLink;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.elralio.gcs_amap.util.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** One connected flight with the copter stand-in: start, arm, take-off, sticks, follow, fly-to, return, land, disarm. */
@RunWith(RobolectricTestRunner.class)
public class FlightTest {
	/**
	 * JUnit makes a fresh instance for each test, so each test gets its own harness, which stop()
	 * ends afterwards.
	 */
	final AppHarness h = new AppHarness();

	@After
	public void stop() {
		h.stop();
	}

	/**
	 * Fails at once when the condition does not hold within ms milliseconds, unlike
	 * MainActivityTest's until, which returns the result instead.
	 */
	void until(long ms, Callable<Boolean> c) throws Exception {
		assertTrue(AppHarness.idleUntil(ms, c));
	}

	Button b(String name) {
		return h.field(name);
	}

	LatLng at(String marker) {
		return ((GroundOverlay) h.field(marker)).getPosition();
	}

	/**
	 * Returns the first map polyline drawn in exactly this colour, or null; the asserts rely on
	 * each colour being used by one line only.
	 */
	Polyline line(int color) {
		AMap map = h.field("myMap");
		for (Polyline p : map.getPolylines())
			if (p.getColor() == color)
				return p;
		return null;
	}

	/**
	 * Turns a readout such as "12m" into 12; any other unit, or an empty readout, throws
	 * NumberFormatException.
	 */
	int metres(String field) {
		return Integer.parseInt(h.text(field).replace("m", ""));
	}

	/**
	 * Sends DOWN then UP at the same point with no MOVE between, so the view receives a tap rather
	 * than a drag.
	 */
	void tap(View v, float x, float y) {
		AppHarness.touch(v, MotionEvent.ACTION_DOWN, x, y);
		AppHarness.touch(v, MotionEvent.ACTION_UP, x, y);
	}

	@Test
	public void flight() throws Exception {
		// start: the take-off point saved last time is where home and copter show until a fix
		PreferenceUtil.putString(MainActivity.TAKE_OFF_POSITION_LAT, "23.14", RuntimeEnvironment.getApplication());
		PreferenceUtil.putString(MainActivity.TAKE_OFF_POSITION_LNG, "113.33", RuntimeEnvironment.getApplication());
		// The two preferences must be written before start, because the take-off and copter
		// markers checked next are placed from them.
		h.start();
		assertEquals(AMap.MAP_TYPE_SATELLITE, h.main.getMyMapType());
		assertEquals("lat/lng: (23.14,113.33)", at("myTakeoffMarker").toString());
		assertEquals("lat/lng: (23.14,113.33)", at("myCopter").toString());
		for (String btn : new String[] { "btnArm", "btnTakeoff", "btnRTL", "btnLand", "btnLoiter", "btnFollowMe" })
			assertFalse(b(btn).isEnabled());
		assertTrue(h.said("欢迎进入飞鸿 GHOST 的世界!"));

		// connected: the copter's state
		until(5000, () -> b("btnArm").isEnabled() && h.text("tvSatcount").equals("10"));
		assertEquals("自稳模式|解锁|100%|0m|0km/h|0m", h.text("tvMyMode") + "|" + h.text("tv_arm") + "|"
				+ h.text("batteryVolt") + "|" + h.text("tvAlt") + "|" + h.text("tvSpeed") + "|" + h.text("tvdistance"));
		// The copter marker has moved more than 0.001° off the saved latitude, so the copter's own
		// position now replaces the saved one.
		assertNotEquals(23.14, at("myCopter").latitude, 1e-3);

		b("btnArm").performClick();
		until(3000, () -> h.text("tv_arm").equals("锁定"));
		assertTrue(h.said("已解锁,可以起飞!"));
		assertTrue(b("btnTakeoff").isEnabled());

		// Drains the speech heard so far, so the next call returns only what the take-off says.
		h.spokenSinceLast();
		b("btnTakeoff").performClick();
		// The take-off click writes the marker's position back into the same preferences that
		// start read, as Double.toString text.
		LatLng home = at("myTakeoffMarker");
		assertEquals(String.valueOf(home.latitude), PreferenceUtil.getString(MainActivity.TAKE_OFF_POSITION_LAT, h.main));
		assertEquals(String.valueOf(home.longitude), PreferenceUtil.getString(MainActivity.TAKE_OFF_POSITION_LNG, h.main));
		until(6000, () -> b("btnRTL").isEnabled());
		List<String> said = h.spokenSinceLast();
		assertTrue(said.contains("自动模式"));
		// Keeps only the countdown digits, in the order they were spoken; matching [2, 1, 0]
		// proves each digit came once and in descending order.
		said.retainAll(java.util.Arrays.asList("2", "1", "0"));
		assertEquals("[2, 1, 0]", said.toString());
		assertFalse(b("btnTakeoff").isEnabled());
		assertTrue(b("btnLand").isEnabled());
		assertEquals("自动模式", h.text("tvMyMode"));

		b("btnLoiter").performClick();
		until(3000, () -> h.text("tvMyMode").equals("悬停模式"));
		View stick = h.field("myMicroControl"), alt = h.field("myAltScroll"), yaw = h.field("myYawScroll"),
				pitch = h.field("myPTZPitch"), roll = h.field("myPTZRoll");
		assertEquals(View.VISIBLE, stick.getVisibility());
		assertEquals(View.VISIBLE, alt.getVisibility());
		assertTrue(b("btnFollowMe").isEnabled());

		// manual control: what the sticks and bars hold comes back from the copter's RC inputs
		AppHarness.touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth(), stick.getHeight());
		AppHarness.touch(alt, MotionEvent.ACTION_DOWN, 0, 0);
		AppHarness.touch(yaw, MotionEvent.ACTION_DOWN, yaw.getWidth(), 0);
		AppHarness.touch(pitch, MotionEvent.ACTION_DOWN, 0, 0);
		AppHarness.touch(roll, MotionEvent.ACTION_DOWN, roll.getWidth(), 0);
		// Every control was pressed at an end of its range, so each channel must echo that end
		// value: the stick's bottom-right corner gives 1750 on both of its axes, and the bars give
		// 1900, 1700, 1900 and 1100. An altitude above 11 shows the raised throttle taking effect.
		until(4000, () -> MAVLink.ch1in == 1750 && MAVLink.ch2in == 1750 && MAVLink.ch3in == 1900
				&& MAVLink.ch4in == 1700 && MAVLink.ch6in == 1900 && MAVLink.ch7in == 1100 && MAVLink.alt > 11);
		// Gives the HUD time to draw the echoed attitude before its fields are read.
		AppHarness.idle(300);
		HUDCircle hud = h.field("myHUD");
		// roll is read by reflection; yaw is read directly.
		assertEquals(12.5f, (Float) ReflectionHelpers.getField(hud, "roll"), 0.01);
		assertTrue(hud.yaw > 5);
		assertTrue(metres("tvAlt") >= 11);
		// Only the stick and the altitude and yaw bars are released, so the wait that follows
		// checks only channels 1 to 4 returning to 1500, while the gimbal bars stay put.
		for (View v : new View[] { stick, alt, yaw })
			AppHarness.touch(v, MotionEvent.ACTION_UP, 0, 0);
		until(3000, () -> MAVLink.ch1in == 1500 && MAVLink.ch2in == 1500 && MAVLink.ch3in == 1500 && MAVLink.ch4in == 1500);

		// follow-me: the phone's GPS fix 7.5 m east of the copter's; the copter turns to it and flies to it, the gimbal on it
		LatLng c = MAVLink.myPos;
		// A degree of longitude spans about 111320·cos(lat) metres; at 23.14° that is about
		// 102,370 m, so 7.5 m east is an offset of about 7.3e-5°.
		final LatLng phone = new LatLng(c.latitude, c.longitude + 7.5 / (111320 * Math.cos(Math.toRadians(c.latitude))));
		// Eight satellites are enough for follow-me; MainActivityTest shows that four are refused.
		h.phoneAt(phone.latitude, phone.longitude, 8);
		AppHarness.idle(50);
		b("btnFollowMe").performClick();
		until(6000, () -> MAVLink.ch2in < 1500 && MAVLink.CalcDistance(MAVLink.myPos, phone) < 3);
		// Due east is a bearing of 90°, checked to within 4°.
		assertEquals(90, hud.yaw, 4);
		assertEquals(1500, MAVLink.ch1out, 40);
		assertTrue(MAVLink.ch7in > 1700);
		assertEquals(MAVLink.ch7out, ((ElralioVScrollBar) pitch).GetValue(), 2);
		// The copter overlay is rotated to exactly the HUD's yaw.
		assertEquals(hud.yaw, ((GroundOverlay) h.field("myCopter")).getBearing(), 0);

		// fly to a tapped point: not while following; from loiter it goes
		View map = h.field("mapView");
		h.spokenSinceLast();
		// A tap 50 px right of the map's centre, made while following, is refused with speech and
		// starts nothing.
		tap(map, map.getWidth() / 2 + 50, map.getHeight() / 2);
		assertEquals("[请点击悬停再进行指令飞行]", h.spokenSinceLast().toString());
		b("btnLoiter").performClick();
		assertFalse(h.main.bFollowMe);
		tap(map, map.getWidth() / 2 + 50, map.getHeight() / 2);
		// The second tap, made in loiter, stores the fly-to target that the distance check uses.
		final LatLng target = h.field("pTargetPosition");
		until(3000, () -> h.text("tvMyMode").equals("指点飞行模式"));
		assertFalse(b("btnFollowMe").isEnabled());
		until(3000, () -> h.text("tvSpeed").equals("18km/h"));
		until(8000, () -> MAVLink.CalcDistance(at("myCopter"), target) < 4);
		assertNotNull(line(Color.GREEN));

		// readouts and map lines from the take-off point
		home = at("myTakeoffMarker");
		LatLng copter = at("myCopter");
		assertEquals(home.toString(), line(Color.RED).getPoints().get(0).toString());
		assertEquals(copter.toString(), line(Color.RED).getPoints().get(1).toString());
		assertTrue(line(Color.WHITE).getPoints().size() > 5);
		// The distance readout is CalcDistance from the take-off point, cut to whole metres.
		assertEquals((int) MAVLink.CalcDistance(home, copter), metres("tvdistance"));
		assertTrue(metres("tvdistance") > 5);
		// Flight time is compared as text; the zero-padded mm:ss form makes text order the same as
		// time order, so this means more than five seconds.
		assertTrue(h.text("tvFlyTime").compareTo("00:05") > 0);

		b("btnRTL").performClick();
		until(3000, () -> h.text("tvMyMode").equals("返航模式"));
		b("btnLand").performClick();
		until(3000, () -> h.text("tvMyMode").equals("降落模式"));
		// In land mode the altitude bar hides while the stick stays shown.
		assertEquals(View.INVISIBLE, alt.getVisibility());
		assertEquals(View.VISIBLE, stick.getVisibility());

		// disarm asks first
		b("btnArm").performClick();
		// Clicking arm while armed opens a confirmation, not a command; only its positive button
		// sends the disarm.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定要上锁吗?", org.robolectric.Shadows.shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(3000, () -> h.text("tv_arm").equals("解锁"));
		assertTrue(h.said("已锁定!"));
		for (String btn : new String[] { "btnTakeoff", "btnRTL", "btnLand", "btnLoiter" })
			assertFalse(b(btn).isEnabled());
		assertTrue(b("btnArm").isEnabled());
	}
}
