/*
 * Handles two kinds of broadcast in one onReceive: battery changes, and any other action, which is
 * treated as an ACL connect or disconnect. Both paths end in an empty message to the handler that
 * HandlerFactory holds under MainActivity.TAG, and nothing is sent when that handler is absent.
 * The battery path also stores the warning text in Global.BATTERY_CHANGE_TEXT before sending.
 */
package com.elralio.gcs_amap.comms;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;

import com.elralio.gcs_amap.Global;
import com.elralio.gcs_amap.MainActivity;
import com.elralio.gcs_amap.factory.BaFactory;
import com.elralio.gcs_amap.factory.HandlerFactory;

/**
 * 蓝牙连接和手机电量广播: tells MainActivity's handler when the bridge's ACL link comes or goes,
 * and when the phone's battery drops to LOW_BATTERY percent or below.
 */
public class BlutetoothReceiver extends BroadcastReceiver {
	public static final int LOW_BATTERY = 20;
	// Set while the battery is low, so one drop is told only once.
	private boolean batteryLow = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int what;
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			// Missing extras default to 100 of 100, which counts as full.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Integer percent: level 19 of 100 gives 19, which is low, and level 41 of 200 gives
			// 20, which is also low.
			int per = level * 100 / scale;
			boolean low = per <= LOW_BATTERY;
			// Only the change from not low to low is sent; while the battery stays low further
			// broadcasts return here, and rising above 20% arms the warning again.
			boolean drop = low && !batteryLow;
			batteryLow = low;
			if (!drop)
				return;
			Global.BATTERY_CHANGE_TEXT = "手机电量低于" + LOW_BATTERY + "%,请及时充电";
			what = MainActivity.BATTERY_CHANGE;
		} else {
			// Only the bridge's own link counts.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null || BaFactory.ba == null
					|| !device.getAddress().equals(BaFactory.ba.getBlueDev()))
				return;
			// Any action other than ACL_CONNECTED, such as ACL_DISCONNECTED, counts as a
			// disconnect.
			what = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) ? MainActivity.BLUETOOTH_CONNECTION
					: MainActivity.BLUETOOTH_NOT_CONNECTION;
		}
		Handler h = HandlerFactory.handlers.get(MainActivity.TAG);
		if (h != null)
			h.sendEmptyMessage(what);
	}
}
