/*
 * Builds a plain list in code and fills it first with bonded devices, then with each device that
 * discovery finds. A parallel list of addresses lets a tapped row map back to its address by
 * position. The title switches to the finished text when discovery ends, cannot start, or there is
 * no adapter. Leaving without a tap keeps the cancelled result.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elralio.gcs_amap.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * 扫描蓝牙设备: lists bonded and discovered devices; a tap returns result 5 with
 * EXTRA_DEVICE_ADDRESS to ConfigBluetooth.
 */
public class ConfigBluetoothSearch extends Activity {
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevices;
	/**
	 * Kept in the same order as the adapter's rows; the item click reads it by position.
	 */
	private ArrayList<String> mAddresses = new ArrayList<String>();
	private boolean registered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.search_scanning);
		// Back, or any other exit without a tap, returns cancelled.
		setResult(Activity.RESULT_CANCELED);
		ListView list = new ListView(this);
		mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mDevices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra(ConfigBluetooth.EXTRA_DEVICE_ADDRESS, mAddresses.get(position));
				// 5 is a custom result code, not RESULT_OK.
				setResult(5, intent);
				finish();
			}
		});
		setContentView(list);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			setTitle(R.string.search_finished);
			// Without an adapter the list stays empty and no receiver is registered, which
			// onDestroy learns through registered.
			return;
		}
		Set<BluetoothDevice> bonded = mBtAdapter.getBondedDevices();
		if (bonded != null) {
			for (BluetoothDevice device : bonded)
				addDevice(device);
		}
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
		registered = true;
		if (!mBtAdapter.startDiscovery())
			setTitle(R.string.search_finished);
	}

	private void addDevice(BluetoothDevice device) {
		// Duplicates are skipped, because a bonded device can also turn up in discovery and
		// discovery can report the same device more than once.
		if (device == null || mAddresses.contains(device.getAddress()))
			return;
		mAddresses.add(device.getAddress());
		String name = device.getName();
		// A device with no name shows only its address; otherwise the name and the address appear
		// on two lines.
		mDevices.add((name == null ? "" : name + "\n") + device.getAddress());
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			} else {
				// Given the filter, only ACTION_DISCOVERY_FINISHED reaches this branch.
				setTitle(R.string.search_finished);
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
