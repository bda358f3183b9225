/*
 * Drives the settings screen ConfigBluetooth and the basic parameter screen from the main screen.
 * Each child screen is built from the intent its parent started, and its result is handed back
 * with receiveResult, as Android does when the child closes. Every screen built by show goes into
 * the static built list, so that cleanUp can destroy them and then reset the static
 * ConfigActivity.isCheck and Global.rCompassParamList before the next test. Dialogs, toasts and
 * views are polled with waitFor while the copter on the harness's link answers reads, writes and
 * pairing.
 */
package com.elralio.gcs_amap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.elralio.gcs_amap.comms.AutoParamSetting;
import com.elralio.gcs_amap.comms.ConfigBluetooth;
import com.elralio.gcs_amap.comms.ConfigBluetoothSearch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import copter.CopterStandIn;

/** The settings screen and what it hands back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * A second address: it is stored under the name Spare in the first test and later comes back
	 * from the scan.
	 */
	static final String OTHER = "66:77:88:99:AA:BB";
	/**
	 * Static so that the static show and cleanUp helpers can share it; cleanUp empties it after
	 * every test.
	 */
	static List<ActivityController<? extends Activity>> built = new ArrayList<ActivityController<? extends Activity>>();
	AppHarness h = new AppHarness();

	@After
	public void tearDown() {
		cleanUp(h);
	}

	static void cleanUp(AppHarness h) {
		for (ActivityController<? extends Activity> c : built) {
			try {
				// A screen that is already destroyed may throw here; that is ignored so the rest
				// still get torn down.
				c.pause().stop().destroy();
			} catch (RuntimeException gone) {
			}
		}
		built.clear();
		h.stop();
		ConfigActivity.isCheck = false;
		Global.rCompassParamList.clear();
	}

	/** Builds the screen that this intent starts, as Android would show it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T show(Intent intent) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		built.add(c);
		return (T) c.get();
	}

	/** The screen `from` started for a result last. */
	static <T extends Activity> T shown(Activity from) throws Exception {
		// Reading the next started-for-result intent uses it up, so each call gets the next one.
		return show(shadowOf(from).getNextStartedActivityForResult().intent);
	}

	/** Hands `child`'s result back to `from`, as Android does when it closes. */
	static void back(Activity from, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own intent is passed back, so the result matches the request the parent
		// made.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static AlertDialog dialog(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null unless the latest dialog is showing and contains the text, so callers can
		// poll for a given dialog.
		return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains(message) ? d : null;
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Lets the work the click posted run before the test goes on.
		AppHarness.idle(50);
	}

	static void waitFor(long ms, Callable<Boolean> until) throws Exception {
		assertTrue(AppHarness.idleUntil(ms, until));
	}

	static Callable<Boolean> shows(final TextView view, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getText().toString().equals(text);
			}
		};
	}

	/** The compass prompt that the first heartbeat brings. */
	static AlertDialog prompt(AppHarness h) throws Exception {
		final String message = h.main.getString(R.string.is_commpass_dialog_msg);
		waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return dialog(message) != null;
			}
		});
		return dialog(message);
	}

	ConfigBluetooth settings() throws Exception {
		((Button) h.field("btnConfig")).performClick();
		return shown(h.main);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int at(ListView list, String mac) {
		// Has no bound: the address must be in the list.
		for (int i = 0;; i++)
			if (mac.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("ItemMacAddress")))
				return i;
	}

	static Object name(ConfigBluetooth s, String mac) {
		ListView list = s.findViewById(R.id.device_paired);
		return ((Map<?, ?>) list.getItemAtPosition(at(list, mac))).get("ItemName");
	}

	static void tap(ConfigBluetooth s, String mac) {
		ListView list = s.findViewById(R.id.device_paired);
		list.performItemClick(null, at(list, mac), 0);
	}

	void awaitPairing() throws Exception {
		final ProgressDialog pair = h.field("PairDialog");
		assertTrue(pair.isShowing());
		// The copter answers the pairing after 2 s, which closes the dialog.
		waitFor(4000, new Callable<Boolean>() {
			public Boolean call() {
				return !pair.isShowing();
			}
		});
		assertEquals("对频成功!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bridgeListConnectsReconnectsScansAndPairs() throws Exception {
		// The copter's bridge is in reach, but the automatic search is left unanswered: no link yet.
		BluetoothDevice bridge = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppHarness.BRIDGE);
		BluetoothSocket socket = bridge.createRfcommSocketToServiceRecord(AppHarness.SPP);
		h.copter = new CopterStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		h.copter.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("FlyNameList", 0).edit().putString(OTHER, "Spare").commit();
		h.open();
		ConfigBluetooth s = settings();

		// Pairing without a link asks for one first, and shows the bridge list.
		s.findViewById(R.id.btn_other_pair).performClick();
		// Pairing with no link first asks for one; yes shows the bridge list, which includes the
		// stored Spare entry.
		press(dialog("请连接G-Box"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_blueblooth_right).getVisibility());
		assertEquals("G-Box", name(s, AppHarness.BRIDGE));
		assertEquals("Spare", name(s, OTHER));
		tap(s, AppHarness.BRIDGE);
		back(h.main, s);
		waitFor(5000, shows(h.field("tvSatcount"), "10"));
		// Android tells of the bridge's link: the pairing asked for starts.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bridge));
		AppHarness.idle(50);
		awaitPairing();

		// Connected: the bridge is marked, and pairing goes to the main screen at once.
		s = settings();
		// The connected bridge's name gains the "connected" suffix.
		assertEquals("G-Box" + s.getString(R.string.bluetoothconnected), name(s, AppHarness.BRIDGE));
		assertEquals("Spare", name(s, OTHER));
		// With a link up, pairing closes the settings screen at once, and the main screen runs the
		// pairing.
		s.findViewById(R.id.btn_other_pair).performClick();
		back(h.main, s);
		awaitPairing();

		// Tapping the connected bridge asks first; yes drops the link to connect anew.
		s = settings();
		tap(s, AppHarness.BRIDGE);
		assertFalse(s.isFinishing());
		// Yes closes the settings screen; the main screen drops the link, shows its connect dialog
		// and empties the satellite readout.
		press(dialog(s.getString(R.string.are_you_sure_reconnect)), DialogInterface.BUTTON_POSITIVE);
		back(h.main, s);
		assertTrue(h.main.ba.BluetoothConnectDialog.isShowing());
		waitFor(2000, shows(h.field("tvSatcount"), ""));

		// Scan: the search screen's pick is handed on as a chosen bridge.
		s = settings();
		s.findViewById(R.id.device_scan).performClick();
		Intent search = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(ConfigBluetoothSearch.class.getName(), search.getComponent().getClassName());
		// The search screen answers with result code 5, and the settings screen passes the address
		// on as RESULT_OK and finishes.
		shadowOf(s).receiveResult(search, 5, new Intent().putExtra(ConfigBluetooth.EXTRA_DEVICE_ADDRESS, OTHER));
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(OTHER, shadowOf(s).getResultIntent().getStringExtra(ConfigBluetooth.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void modelChoiceWritesGainsAndRefusesBadCombinations() throws Exception {
		h.start();
		ConfigBluetooth s = settings();
		s.findViewById(R.id.btn_ghost_setting).performClick();
		// Nothing chosen before: the standard flight version, guard, no gimbal, three blades.
		assertTrue(text(s, R.id.setting_description).contains("标准飞行版"));
		// Each of these picks, made on top of the default choice, is refused on save, and the
		// screen stays open.
		for (int pick : new int[] { R.id.setting_2yj, R.id.setting_yt, R.id.setting_3yj }) { // 121, 111, 112
			s.findViewById(pick).performClick();
			assertTrue(text(s, R.id.setting_description).contains("不建议使用"));
			s.findViewById(R.id.btn_ghost_save).performClick();
			press(dialog("选择的机型搭配不能使用"), DialogInterface.BUTTON_POSITIVE);
			assertFalse(s.isFinishing());
		}
		s.findViewById(R.id.setting_nhq).performClick();
		s.findViewById(R.id.setting_2yj).performClick();
		assertTrue(text(s, R.id.setting_description).contains("标准航拍版"));
		s.findViewById(R.id.btn_ghost_save).performClick();
		// This choice is encoded as 211.
		assertEquals(211, shadowOf(s).getResultIntent().getIntExtra("Choice_ghost", 0));
		back(h.main, s);
		// Handing the result back queues the model's parameters in Global.ParamList before any of
		// them is echoed.
		assertEquals(0.6f, Global.ParamList.get("RATE_PIT_I"), 0);
		assertEquals(10.3f, Global.ParamList.get("FS_BATT_VOLTAGE"), 0);
		assertEquals(0f, Global.ParamList.get("COMPASS_AUTODEC"), 0);
		// Resent until the copter echoes each one; the echo of COMPASS_AUTODEC brings COMPASS_DEC.
		waitFor(8000, new Callable<Boolean>() {
			public Boolean call() {
				return Global.ParamList.isEmpty() && "飞行器参数设置完成。".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the echoes, the written gains appear among the read PID values.
		assertEquals(0.6f, Global.PIDParamList.get("RATE_PIT_I"), 0);
		assertEquals(0.2f, Global.PIDParamList.get("RATE_RLL_P"), 0);
		// The choice is kept: the model page opens on it next time.
		assertTrue(text(settings(), R.id.setting_description).contains("标准航拍版"));
	}

	void awaitCopterSettings(final ConfigBluetooth s) throws Exception {
		s.findViewById(R.id.btn_other_setting).performClick();
		// The loading view shows first; the settings view appears once the copter's values have
		// been read.
		assertEquals(View.VISIBLE, s.findViewById(R.id.setting_loading).getVisibility());
		waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return s.findViewById(R.id.setting_all).getVisibility() == View.VISIBLE;
			}
		});
		// Its reading thread ends 150 ms after it shows them.
		AppHarness.idle(200);
	}

	@Test
	public void basicParametersAndCopterSettingsAreWrittenAndReadBack() throws Exception {
		h.start();
		// The first heartbeat's compass prompt, skipped: the basic parameter screen.
		press(prompt(h), DialogInterface.BUTTON_NEGATIVE);
		AutoParamSetting basic = shown(h.main);
		((EditText) basic.findViewById(R.id.et_land_height)).setText("30");
		((EditText) basic.findViewById(R.id.et_min_land_height)).setText("2");
		((EditText) basic.findViewById(R.id.et_speed)).setText("36");
		basic.findViewById(R.id.btn_param_save).performClick();
		back(h.main, basic);
		// Metres are sent as centimetres: 30 m is 3000 and 2 m is 200. 36 km/h is 10 m/s, sent as
		// 1000 cm/s. The raw entries are also saved to the "setting" preferences.
		assertEquals(3000f, Global.ParamList.get("RTL_ALT"), 0);
		assertEquals(200f, Global.ParamList.get("RTL_ALT_FINAL"), 0);
		assertEquals(1000f, Global.ParamList.get("WPNAV_SPEED"), 0);
		SharedPreferences saved = h.main.getSharedPreferences("setting", 0);
		assertEquals(30, saved.getInt("Land_height", 0));
		assertEquals(2, saved.getInt("Min_land_height", 0));
		assertEquals(36, saved.getInt("Speed", 0));
		// The three writes are done once the copter has echoed each of them.
		waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return Global.ParamList.isEmpty();
			}
		});

		// The copter settings page reads them back from the copter, with the take-off height.
		ConfigBluetooth s = settings();
		awaitCopterSettings(s);
		SeekBar ret = s.findViewById(R.id.copter_returnL_alt_setting), speed = s.findViewById(R.id.copter_speed_setting),
				takeoff = s.findViewById(R.id.copter_takeoff_alt_setting);
		assertEquals("返航高度: 30m", text(s, R.id.copter_returnL_alt_setting_text));
		assertEquals("飞行速度: 36km/h", text(s, R.id.copter_speed_setting_text));
		assertEquals("起飞高度: 10m", text(s, R.id.copter_takeoff_alt_setting_text));

		// New values saved; 30 km/h and up warns of high-speed flight.
		ret.setProgress(13);
		speed.setProgress(20);
		// A speed of 30 km/h or more raises a warning that must be confirmed before going on.
		press(dialog("高速飞行模式"), DialogInterface.BUTTON_POSITIVE);
		takeoff.setProgress(2);
		final Button save = s.findViewById(R.id.save_setting);
		save.performClick();
		// Save stays disabled while the write is under way and comes back when it ends.
		assertFalse(save.isEnabled());
		waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return save.isEnabled();
			}
		});
		assertEquals("写入设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals("保存设置", save.getText().toString());
		// The bars are zeroed before reading again, so the values that come back can only be the
		// ones the copter stored.
		ret.setProgress(0);
		speed.setProgress(0);
		takeoff.setProgress(0);
		awaitCopterSettings(s);
		assertEquals(13, ret.getProgress());
		assertEquals(20, speed.getProgress());
		assertEquals(2, takeoff.getProgress());
		assertEquals("起飞高度: 5m", text(s, R.id.copter_takeoff_alt_setting_text));

		// The link drops while saving: the save ends and the button comes back.
		h.copter.stop();
		save.performClick();
		h.linkLost();
		waitFor(5000, new Callable<Boolean>() {
			public Boolean call() {
				return save.isEnabled();
			}
		});
		assertEquals("保存设置", save.getText().toString());
		assertEquals("G-Box 已断开,请连接..", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unitsSwitchBetweenMetresAndFeet() throws Exception {
		h.start();
		final TextView alt = h.field("tvAlt"), speed = h.field("tvSpeed");
		waitFor(5000, shows(alt, "0m"));
		ConfigBluetooth s = settings();
		s.findViewById(R.id.btn_other_metric_conversion).performClick();
		press(dialog("当前显示的单位长度为 英尺"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
		waitFor(1000, shows(alt, "0ft"));
		waitFor(1000, shows(speed, "0mph"));

		// The copter's settings in feet and miles an hour: 15 m, 18 km/h, 10 m.
		s = settings();
		awaitCopterSettings(s);
		// In feet and mph: 15 m × 3.28 ≈ 49 ft, 18 km/h ≈ 11.2 mph and 10 m ≈ 32.8 ft, rounded to
		// 49, 11 and 33.
		assertEquals("返航高度: 49ft", text(s, R.id.copter_returnL_alt_setting_text));
		assertEquals("飞行速度: 11mph", text(s, R.id.copter_speed_setting_text));
		assertEquals("起飞高度: 33ft", text(s, R.id.copter_takeoff_alt_setting_text));
		s.findViewById(R.id.btn_other_metric_conversion).performClick();
		press(dialog("当前显示的单位长度为 米"), DialogInterface.BUTTON_NEGATIVE);
		waitFor(1000, shows(alt, "0m"));
	}

	@Test
	public void mapTypeSwitchAndAboutPage() throws Exception {
		h.open();
		assertEquals(AMap.MAP_TYPE_SATELLITE, h.main.getMyMapType());
		int[] next = { AMap.MAP_TYPE_NORMAL, AMap.MAP_TYPE_SATELLITE };
		int[] button = { R.drawable.change_commonmap_btn, R.drawable.change_satellitemap_btn };
		// Each click switches the map type; the button's image is checked against the switch it
		// makes: the common-map image while on satellite, then the satellite image.
		for (int i = 0; i < 2; i++) {
			ConfigBluetooth s = settings();
			ImageButton map = (ImageButton) s.findViewById(R.id.btn_other_map);
			assertEquals(button[i], shadowOf(map.getDrawable()).getCreatedFromResId());
			map.performClick();
			back(h.main, s);
			assertEquals(next[i], h.main.getMyMapType());
		}
		ConfigBluetooth s = settings();
		s.findViewById(R.id.btn_about_setting).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_about_right).getVisibility());
		// The about page shows "GHOST" followed by the package's versionName.
		assertEquals("GHOST " + s.getPackageManager().getPackageInfo(s.getPackageName(), 0).versionName,
				text(s, R.id.ghost_version));
	}
}
