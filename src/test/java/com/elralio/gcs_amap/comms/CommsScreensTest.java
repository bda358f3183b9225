/*
 * Robolectric tests for the Bluetooth and settings screens of the comms package. They cover the
 * broadcast receiver that reports bridge links and battery levels to the handler registered under
 * MainActivity.TAG, and the auto-search activity that picks a known bonded bridge. They also cover
 * the paired-device list with its rename and remove dialog, the parameter form, and the update
 * check against a local HTTP server. setUp makes BRIDGE a known device by storing a name for it in
 * the FlyNameList preferences; the receiver, auto-search and settings tests all depend on that
 * entry.
 */
package com.elralio.gcs_amap.comms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import com.elralio.gcs_amap.MainActivity;
import com.elralio.gcs_amap.R;
import com.elralio.gcs_amap.factory.BaFactory;
import com.elralio.gcs_amap.factory.HandlerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommsScreensTest {
	/**
	 * BRIDGE is the only address given a stored name in setUp, while OTHER stays unknown, so each
	 * test can check that unknown devices are ignored.
	 */
	static final String BRIDGE = "00:11:22:33:44:55", OTHER = "66:77:88:99:AA:BB";
	Application app;
	BluetoothAdapter adapter;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// commit() writes synchronously, so activities built later in a test read the Ghost entry
		// at once.
		app.getSharedPreferences("FlyNameList", 0).edit().putString(BRIDGE, "Ghost").commit();
	}

	/**
	 * Builds a broadcast carrying the shadow BluetoothDevice for mac as EXTRA_DEVICE, the extra
	 * the receiver and the auto-search read the device from.
	 */
	Intent intent(String action, String mac) {
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac));
	}

	@Test
	public void receiverPostsBridgeLinkAndLowBatteryOnce() {
		final List<Integer> posted = new ArrayList<Integer>();
		// HandlerFactory.handlers is a static map, so the test installs a main-looper handler that
		// records each message's what; it removes the handler and BaFactory.ba again before
		// asserting, so later tests do not see them.
		HandlerFactory.handlers.put(MainActivity.TAG, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				posted.add(m.what);
			}
		});
		// Stub client whose getBlueDev answers BRIDGE; the expected posts show that a link event
		// for OTHER is dropped, while BRIDGE's connect and disconnect are each posted.
		BaFactory.ba = new CommunicationClient(null) {
			public String getBlueDev() { return BRIDGE; }
			public void notifyConnected() {}
			public void notifyDisconnected() {}
			public void notifyDeviceNotAvailable() {}
			public void notifyReceivedData(int count, com.MAVLink.Messages.IMAVLinkMessage m) {}
		};
		BlutetoothReceiver r = new BlutetoothReceiver();
		r.onReceive(app, intent(BluetoothDevice.ACTION_ACL_CONNECTED, OTHER));
		r.onReceive(app, intent(BluetoothDevice.ACTION_ACL_CONNECTED, BRIDGE));
		r.onReceive(app, intent(BluetoothDevice.ACTION_ACL_DISCONNECTED, BRIDGE));
		// Five readings at scale 100 must yield exactly two BATTERY_CHANGE posts, so the receiver
		// does not report every reading.
		for (int level : new int[] { 50, 20, 15, 30, 10 })
			r.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
					.putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Handler messages are delivered only when the paused main looper is idled, so this must
		// run before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		BaFactory.ba = null;
		HandlerFactory.handlers.remove(MainActivity.TAG);
		assertEquals(Arrays.asList(MainActivity.BLUETOOTH_CONNECTION, MainActivity.BLUETOOTH_NOT_CONNECTION,
				MainActivity.BATTERY_CHANGE, MainActivity.BATTERY_CHANGE), posted);
	}

	@Test
	public void autoSearchReturnsKnownBondedBridge() {
		// Both devices are bonded but only BRIDGE has a stored name, so the activity must choose
		// it and finish during setup.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(
				Arrays.asList(adapter.getRemoteDevice(OTHER), adapter.getRemoteDevice(BRIDGE))));
		ShadowActivity a = shadowOf(Robolectric.buildActivity(AutoBluetoothSearch.class).setup().get());
		assertEquals(Activity.RESULT_OK, a.getResultCode());
		assertEquals(BRIDGE, a.getResultIntent().getStringExtra(ConfigBluetooth.EXTRA_DEVICE_ADDRESS));
		assertTrue(a.getResultIntent().getBooleanExtra(AutoBluetoothSearch.IS_AUTO_CONNECT_KEY, false));
	}

	@Test
	public void autoSearchCancelsWhenDiscoveryFindsNoKnownBridge() {
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(adapter.getRemoteDevice(OTHER))));
		AutoBluetoothSearch a = Robolectric.buildActivity(AutoBluetoothSearch.class).setup().get();
		// A found device that is not known must leave the activity open; only DISCOVERY_FINISHED
		// with nothing matched ends it with RESULT_CANCELED.
		app.sendBroadcast(intent(BluetoothDevice.ACTION_FOUND, OTHER));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void renameAndRemoveAreStoredAndShownInSettings() {
		ConfigBluetooth c = Robolectric.buildActivity(ConfigBluetooth.class).setup().get();
		// Row 0 is BRIDGE, the only named device; getView with no recycled view builds a fresh row
		// each time, so its rename button acts on position 0.
		lvButtonAdapter list = (lvButtonAdapter) ((ListView) c.findViewById(R.id.device_paired)).getAdapter();
		SharedPreferences names = app.getSharedPreferences("FlyNameList", 0);
		list.getView(0, null, null).findViewById(R.id.ItemRename).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("Ghost 2");
		// The positive button saves the text typed into the dialog's EditText both to FlyNameList
		// and to the row's ItemName map entry.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ghost 2", names.getString(BRIDGE, null));
		assertEquals("Ghost 2", ((java.util.Map<?, ?>) list.getItem(0)).get("ItemName"));

		list.getView(0, null, null).findViewById(R.id.ItemRename).performClick();
		// The neutral button of the same dialog deletes the entry from preferences and from the
		// adapter, leaving the list empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(names.contains(BRIDGE));
		assertEquals(0, list.getCount());
	}

	@Test
	public void paramSettingPrefillsAndReturnsZeroForUnset() {
		// Only Land_height and Speed are stored; Min_land_height is left unset so its default can
		// be checked.
		app.getSharedPreferences("setting", 0).edit().putInt("Land_height", 30).putInt("Speed", 36).commit();
		AutoParamSetting a = Robolectric.buildActivity(AutoParamSetting.class).setup().get();
		assertEquals("36", ((EditText) a.findViewById(R.id.et_speed)).getText().toString());
		((EditText) a.findViewById(R.id.et_speed)).setText("40");
		a.findViewById(R.id.btn_param_save).performClick();
		Intent data = shadowOf(a).getResultIntent();
		// Saving finishes with result code 6 and one int extra per field: the stored 30, the
		// edited 40, and 0 for the unset Min_land_height, where -1 would show a missing extra.
		assertEquals(6, shadowOf(a).getResultCode());
		assertEquals(30, data.getIntExtra("Land_height", -1));
		assertEquals(0, data.getIntExtra("Min_land_height", -1));
		assertEquals(40, data.getIntExtra("Speed", -1));
	}

	@Test
	public void updateDialogOnlyForNewerVersionFromServer() throws Exception {
		// A one-element array lets the anonymous handler read the body the test swaps later; the
		// body is a version, a bar, then a download link.
		final String[] body = { "1|http://localhost/gcs.apk" };
		// Port 0 lets the system pick a free port, which is read back through getAddress to build
		// updateUrl.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange e) throws java.io.IOException {
				byte[] b = body[0].getBytes("UTF-8");
				e.sendResponseHeaders(200, b.length);
				OutputStream o = e.getResponseBody();
				o.write(b);
				o.close();
			}
		});
		server.start();
		UpdateManager um = new UpdateManager(Robolectric.buildActivity(Activity.class).setup().get());
		um.updateUrl = "http://localhost:" + server.getAddress().getPort() + "/version.txt";
		// Version 1 produces no dialog while version 2 does; after the server stops, reset clears
		// the earlier dialog, so null proves the failed fetch shows none.
		assertNull(check(um));
		body[0] = "2|http://localhost/gcs.apk";
		assertTrue(check(um).isShowing());
		server.stop(0);
		ShadowAlertDialog.reset();
		assertNull(check(um));
	}

	/**
	 * Runs one check to completion: the fetch happens on um.worker, so joining it and then idling
	 * the main looper lets any dialog posted back to the UI appear before the latest one is read.
	 */
	AlertDialog check(UpdateManager um) throws InterruptedException {
		um.checkUpdateInfo();
		um.worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
