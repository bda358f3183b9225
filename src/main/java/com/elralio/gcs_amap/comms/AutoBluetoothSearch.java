/*
 * Runs without a layout. It checks bonded devices first and, when none is known, starts discovery
 * and checks each device found until one matches or discovery ends. The known addresses are the
 * keys of the FlyNameList preferences, which CommunicationClient fills when a bridge connects.
 * Every path ends in finish, and the caller sees the result set last before it.
 */
package com.elralio.gcs_amap.comms;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.elralio.gcs_amap.R;

import java.util.Map;
import java.util.Set;

/**
 * 自动搜索G-Box: returns the first bonded or discovered device whose address FlyNameList holds
 * (RESULT_OK, EXTRA_DEVICE_ADDRESS, IS_AUTO_CONNECT_KEY true), or RESULT_CANCELED when none is
 * found.
 */
public class AutoBluetoothSearch extends Activity {
	public static final String IS_AUTO_CONNECT_KEY = "is_auto_connect";
	private BluetoothAdapter mBtAdapter;
	private Map<String, ?> flyNameList;
	private boolean registered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.auto_search_title);
		// The result stays cancelled unless found sets RESULT_OK, so every early finish reports no
		// device.
		setResult(Activity.RESULT_CANCELED);
		flyNameList = getSharedPreferences("FlyNameList", 0).getAll();
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, or no known bridge to match, the search ends at once.
		if (mBtAdapter == null || flyNameList.isEmpty()) {
			finish();
			return;
		}
		Set<BluetoothDevice> bonded = mBtAdapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice device : bonded) {
				// A bonded match ends the search without registering the receiver or starting
				// discovery.
				if (found(device))
					return;
			}
		}
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
		// registered tells onDestroy that the receiver and discovery must be undone.
		registered = true;
		if (!mBtAdapter.startDiscovery())
			finish();
	}

	// A known device ends the search with its address.
	private boolean found(BluetoothDevice device) {
		// isFinishing makes any broadcasts after the first match do nothing, so the result is set
		// only once.
		if (device == null || isFinishing() || !flyNameList.containsKey(device.getAddress()))
			return false;
		Intent intent = new Intent();
		intent.putExtra(ConfigBluetooth.EXTRA_DEVICE_ADDRESS, device.getAddress());
		intent.putExtra(IS_AUTO_CONNECT_KEY, true);
		setResult(Activity.RESULT_OK, intent);
		finish();
		return true;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				found((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			} else {
				// Discovery finished without a match, so the result stays cancelled.
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (registered) {
			// Discovery is stopped here so it does not keep scanning after the screen closes.
			mBtAdapter.cancelDiscovery();
			unregisterReceiver(mReceiver);
		}
	}
}
