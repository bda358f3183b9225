/*
 * Checks MainActivity's link handling, its rules and its phone-side features. Instead of flying,
 * most tests feed hand-built MAVLink messages into the screen through the harness. The hb, gps,
 * hud, battery and param helpers fill only the fields the rules read, and open() marks the
 * Bluetooth link as connected, so the fed messages decide what the screen sees. until returns its
 * result for the caller to assert. Global's static parameter maps and MAVLink's statics carry over
 * between steps, so the order of feeds matters, and each harness is stopped after its test.
 */
package com.elralio.gcs_amap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.MAVLink.Messages.MAVLink;
import com.MAVLink.Messages.MAVLink.ac2modes;
import com.MAVLink.Messages.msg_gps_raw_int;
import com.MAVLink.Messages.msg_heartbeat;
import com.MAVLink.Messages.msg_param_value;
import com.MAVLink.Messages.msg_sys_status;
import com.MAVLink.Messages.msg_vfr_hud;
import com.elralio.gcs_amap.comms.AutoParamSetting;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.Timer;
import java.util.TimerTask;

/** MainActivity's link, rules and phone-side features; the flight itself is in FlightTest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	final AppHarness h = new AppHarness();

	@After
	public void stop() {
		h.stop();
	}

	Button b(String name) {
		return h.field(name);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/**
	 * The resource id that the named ImageView's drawable was created from, so status icons can be
	 * compared by id.
	 */
	int icon(String name) {
		return shadowOf(((ImageView) h.field(name)).getDrawable()).getCreatedFromResId();
	}

	boolean until(long ms, java.util.concurrent.Callable<Boolean> c) throws Exception {
		return AppHarness.idleUntil(ms, c);
	}

	void hb(ac2modes mode, boolean armed) {
		msg_heartbeat m = new msg_heartbeat();
		m.type = MAVLink.MAV_TYPE.QUADROTOR;
		m.autopilot = MAVLink.MAV_AUTOPILOT.ARDUPILOTMEGA;
		// 129 is MAVLink's armed flag (128) plus its custom-mode-enabled flag (1); 1 alone is the
		// same mode, disarmed.
		m.base_mode = armed ? 129 : 1;
		m.custom_mode = mode.getValue();
		h.feed(m);
	}

	void gps(int satellites, int fix) {
		msg_gps_raw_int m = new msg_gps_raw_int();
		// MAVLink gives latitude and longitude in degrees ×1e7: 23.13598, 113.329643. The fix type
		// follows MAVLink, where 3 is a 3D fix.
		m.lat = 231359800;
		m.lon = 1133296430;
		m.satellites_visible = satellites;
		m.fix_type = fix;
		h.feed(m);
	}

	void hud(float alt, int throttle) {
		msg_vfr_hud m = new msg_vfr_hud();
		m.alt = alt;
		m.throttle = (short) throttle;
		h.feed(m);
	}

	void battery(int millivolts, int times) {
		msg_sys_status m = new msg_sys_status();
		// The voltage is in millivolts; the same message is fed `times` times, because the
		// percentage only changes after enough samples.
		m.voltage_battery = (short) millivolts;
		for (int i = 0; i < times; i++)
			h.feed(m);
	}

	void param(String name) {
		msg_param_value m = new msg_param_value();
		// Builds the param_id field from a parameter name, so the screen takes this as the
		// copter's echo of that parameter.
		m.param_id = MAVLink.paramId(name);
		h.feed(m);
	}

	void tapMap() {
		View map = h.field("mapView");
		AppHarness.touch(map, MotionEvent.ACTION_DOWN, 200, 200);
		AppHarness.touch(map, MotionEvent.ACTION_UP, 200, 200);
	}

	@Test
	public void linkDropsAndComesBackWithWritesConfirmed() throws Exception {
		h.start();
		assertTrue(until(5000, () -> h.text("tvSatcount").equals("10")));
		assertEquals(R.drawable.bluetooth_icons_001, icon("bt_status_Img"));
		assertEquals(R.drawable.copter_status_img01, icon("copter_status_Img"));
		// A link that is up has dismissed the connect dialog.
		assertTrue(shadowOf(h.main.ba.BluetoothConnectDialog).hasBeenDismissed());
		assertFalse(h.main.ba.BluetoothConnectDialog.isShowing());
		assertTrue(ShadowToast.showedToast("蓝牙连接成功！"));
		// the PID gains are read one by one once the link is up
		assertTrue(until(3000, () -> !Global.PIDParamList.containsValue(null)));
		assertEquals(0.15f, Global.PIDParamList.get("RATE_PIT_P"), 0);
		assertEquals(0.004f, Global.PIDParamList.get("RATE_RLL_D"), 0);
		// compass prompt on the first heartbeat: check
		AlertDialog prompt = dialog();
		assertEquals(h.main.getString(R.string.is_commpass_dialog_msg), message(prompt));
		// Clears earlier starts, so the next getNextStartedActivity is the one the positive button
		// opens.
		shadowOf(h.main).clearNextStartedActivities();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(20);
		assertEquals(ConfigActivity.class.getName(),
				shadowOf(h.main).getNextStartedActivity().getComponent().getClassName());

		// the bridge goes away: readouts cleared, controls off
		h.copter.stop();
		// With the copter stopped, the satellite count empties and then every other readout and
		// flight button follows.
		assertTrue(until(3000, () -> h.text("tvSatcount").isEmpty()));
		for (String tv : new String[] { "batteryVolt", "tvAlt", "tvSpeed", "tvdistance" })
			assertEquals("", h.text(tv));
		for (String btn : new String[] { "btnArm", "btnTakeoff", "btnRTL", "btnLand", "btnLoiter" })
			assertFalse(b(btn).isEnabled());
		// a model chosen meanwhile, twice: its writes wait for the copter's echo
		Intent model = new Intent().putExtra("Choice_ghost", 122);
		// The same model is handed in twice while the link is down; ParamList is keyed by name, so
		// the second call overwrites and leaves 8 pending writes, not 16.
		h.main.onActivityResult(1, 7, model);
		h.main.onActivityResult(1, 7, model);
		AppHarness.idle(600);
		assertEquals(8, Global.ParamList.size());
		// A fed echo of COMPASS_AUTODEC takes that write off the pending list and adds COMPASS_DEC
		// in its place.
		param("COMPASS_AUTODEC");
		assertTrue(Global.ParamList.containsKey("COMPASS_DEC"));
		assertFalse(Global.ParamList.containsKey("COMPASS_AUTODEC"));

		// Android tells the bridge's ACL link is gone: the app connects again
		h.newBridge();
		h.linkLost();
		assertTrue(until(5000, () -> h.text("tvSatcount").equals("10")));
		assertEquals(R.drawable.bluetooth_icons_001, icon("bt_status_Img"));
		assertTrue(b("btnArm").isEnabled());
		// resent until each is echoed; COMPASS_AUTODEC's echo adds COMPASS_DEC
		assertTrue(until(15000, () -> Global.ParamList.isEmpty()));
		assertTrue(ShadowToast.showedToast("飞行器参数设置完成。"));
		assertNull(h.field("ParamTimer"));
		// The gain is now the chosen model's 0.22, in place of the 0.15 read on the first link.
		assertEquals(0.22f, Global.PIDParamList.get("RATE_PIT_P"), 0);
		// the prompt again on this link's first heartbeat: skip
		assertNotSame(prompt, dialog());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHarness.idle(50);
		assertEquals(AutoParamSetting.class.getName(),
				shadowOf(h.main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(ConfigActivity.isEnter);
	}

	// A screen whose link came up, then fed what the copter says
	void open() {
		h.open();
		h.main.ba.notifyConnected();
	}

	@Test
	public void armAndTakeOffRules() throws Exception {
		open();
		// a disarm during the countdown cancels it and shows the mode again; the next one counts down anew
		gps(10, 3);
		// Two rounds: the first disarms after "2", the second after "1" with the ready image
		// shown; both times a disarmed heartbeat cancels the countdown and the mode readout comes
		// back.
		for (int i = 0; i < 2; i++) {
			hb(ac2modes.STABILIZE, true);
			b("btnTakeoff").performClick();
			assertTrue(until(2000, () -> h.spokenSinceLast().contains("2")));
			if (i == 1) {
				assertTrue(until(2000, () -> h.spokenSinceLast().contains("1")));
				assertEquals(View.VISIBLE, ((View) h.field("ivReadyTakeoffOne")).getVisibility());
			}
			hb(ac2modes.STABILIZE, false);
			assertTrue(until(2000, () -> h.spokenSinceLast().contains("起飞取消")));
			assertEquals("自稳模式", h.text("tvMyMode"));
		}
		hb(ac2modes.STABILIZE, false);
		assertTrue(b("btnArm").isEnabled());
		// Five satellites are refused; below, ten satellites with a 2D fix (fix type 2) are
		// refused with the same message, so arming needs both more than six satellites and a 3D
		// fix.
		gps(5, 3);
		b("btnArm").performClick();
		assertEquals("GPS卫星数大于6颗才可解锁！", ShadowToast.getTextOfLatestToast());
		assertTrue(h.said("GPS卫星数大于6颗才可解锁！"));
		gps(10, 2);
		h.spokenSinceLast();
		b("btnArm").performClick();
		assertTrue(h.spokenSinceLast().contains("GPS卫星数大于6颗才可解锁！"));
		b("btnTakeoff").performClick();
		assertTrue(h.said("GPS卫星数大于6颗才可起飞！"));

		// enough satellites, but the copter's throttle input is not at 1100: no arm command
		gps(10, 3);
		// Arm time, taken so the delay of the failure report can be checked at the end.
		long armed = System.currentTimeMillis();
		b("btnArm").performClick();
		// a battery at 14 % (10.2..11.6 V band) shows once 19 samples are in
		battery(10400, 18);
		assertEquals("100%", h.text("batteryVolt"));
		battery(10400, 1);
		assertEquals("14%", h.text("batteryVolt"));
		h.spokenSinceLast();
		b("btnTakeoff").performClick();
		assertEquals("当前电池电量不足百分之二十", h.spokenSinceLast().get(0));
		AlertDialog low = dialog();
		assertEquals("当前电池电量不足20%,你确定起飞吗？", message(low));
		low.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// take-off goes on, but the copter is not armed: the countdown is cancelled
		assertTrue(until(2000, () -> h.spokenSinceLast().contains("起飞取消")));
		assertFalse(h.said("解锁失败"));
		assertTrue(until(6000, () -> h.said("解锁失败")));
		assertTrue(System.currentTimeMillis() - armed >= 5000);
	}

	@Test
	public void followFlyToAndVoiceRules() throws Exception {
		open();
		hb(ac2modes.LOITER, true);
		assertEquals("悬停模式", h.text("tvMyMode"));
		assertTrue(h.said("已解锁,可以起飞!"));
		assertTrue(b("btnFollowMe").isEnabled());
		// battery told while armed, target altitude while flying; low in LOITER below 20 m
		battery(11800, 1);
		assertTrue(h.said("当前电池电量为百分之100"));
		hud(12, 45);
		h.spokenSinceLast();
		// Setting TTSTime2 to 0 lets the periodic announcement run at the next tick, inside the
		// 150 ms idle.
		h.main.TTSTime2 = 0;
		AppHarness.idle(150);
		assertEquals("[目标高度12米, 禁止高度过低]", h.spokenSinceLast().toString());
		Global.METRICCONVERSION = true;
		h.main.TTSTime2 = 0;
		AppHarness.idle(150);
		// With feet on, the target altitude of 12 m is spoken as 12 × 3.3 = 39.6.
		assertTrue(h.spokenSinceLast().contains("目标高度39.6英尺"));

		// follow-me refusals
		Button follow = b("btnFollowMe");
		follow.performClick();
		assertTrue(h.said(h.main.getString(R.string.open_follow_failed)));
		h.phoneAt(23.1336, 113.3349, 4);
		AppHarness.idle(20);
		follow.performClick();
		assertEquals("手机gps卫星数不够，开启自动跟随失败。", ShadowToast.getTextOfLatestToast());
		h.phoneAt(23.1336, 113.3349, 8);
		// The phone fix is now good, but a copter altitude of exactly 2 is refused as well.
		hud(2, 45);
		follow.performClick();
		assertEquals("高度低于2米不允许跟随！", ShadowToast.getTextOfLatestToast());
		// With the GPS provider off, follow-me shows a toast and a dialog whose positive button
		// opens the location settings.
		shadowOf((LocationManager) h.main.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		follow.performClick();
		assertEquals("请先开启手机GPS，待定位后再开启跟随模式!", ShadowToast.getTextOfLatestToast());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle(20);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(h.main).getNextStartedActivityForResult().intent.getAction());
		assertFalse(h.main.bFollowMe);

		// fly-to: not below 10 m; at 10 m the target goes out and follow-me is closed
		h.spokenSinceLast();
		// 9.9 m is refused and 10 m is accepted, so the limit includes 10 m; a fly-to that starts
		// also disables follow-me.
		hud(9.9f, 45);
		tapMap();
		assertEquals("[飞行高度大于十米才可指定目标飞行]", h.spokenSinceLast().toString());
		assertTrue(follow.isEnabled());
		hud(10, 45);
		tapMap();
		assertTrue(h.spokenSinceLast().isEmpty());
		assertFalse(follow.isEnabled());
	}

	@Test
	public void phoneSide() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The speech engine's package is removed and no network is active, so opening the screen
		// asks for a network.
		shadowOf(app.getPackageManager()).deletePackage("com.iflytek.speechcloud");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		h.open();
		assertEquals("网络未开启，请先开启网络，下载语音引擎后使用!", message(dialog()));

		// phone battery low: spoken and vibrated
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		AppHarness.idle(50);
		assertTrue(h.said("手机电量低于20%,请及时充电"));
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// back: a hint first, the second press within 3 s ends the app
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		h.main.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(h.main.isFinishing());
		// The second back press calls System.exit. This security manager turns that call into an
		// exception carrying the status, and allows every other permission check; the finally
		// block removes it again.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			h.main.dispatchKeyEvent(back);
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(h.main.isFinishing());
		// the ended screen's timers stop with it
		h.controller.pause().stop().destroy();
		for (String timer : new String[] { "UITimer", "myTimer" })
			try {
				((Timer) h.field(timer)).schedule(new TimerTask() {
					public void run() {
					}
				}, 0);
				fail(timer);
			} catch (IllegalStateException e) {
			}

		// with a network the engine's download is offered
		h.stop();
		shadowOf(cm).setActiveNetworkInfo(network);
		// A local server on port 8089 answers 200 with no body only for /gcs/speech.apk, and 404
		// for every other path.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws java.io.IOException {
				e.sendResponseHeaders(e.getRequestURI().getPath().equals("/gcs/speech.apk") ? 200 : 404, -1);
				e.close();
			}
		});
		server.start();
		try {
			h.open();
			final String offer = h.main.getString(R.string.speech_message);
			assertTrue(until(5000, () -> dialog() != null && offer.equals(message(dialog()))));
		} finally {
			// The server is stopped even when the wait fails, which frees the port for later runs.
			server.stop(0);
		}
	}
}
