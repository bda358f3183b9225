/*
 * Owns one Link thread per connection: it opens an RFCOMM socket to the chosen address, starts a
 * writer thread that drains a queue of byte arrays, and reads MAVLink packets until the socket
 * fails. The sending methods build MAVLink messages and only queue their bytes, so they never
 * block and may be called from any thread. State changes and decoded messages are posted to the
 * main looper, where the abstract notify* methods run. init must run first, because it creates the
 * dialog that reconnect shows.
 */
package com.elralio.gcs_amap.comms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.MAVLink.Messages.IMAVLinkMessage;
import com.MAVLink.Messages.MAVLink;
import com.MAVLink.Messages.msg_command_long;
import com.MAVLink.Messages.msg_mission_count;
import com.MAVLink.Messages.msg_mission_item;
import com.MAVLink.Messages.msg_mission_request;
import com.MAVLink.Messages.msg_pair;
import com.MAVLink.Messages.msg_param_request_read;
import com.MAVLink.Messages.msg_param_set;
import com.MAVLink.Messages.msg_rc_channels_override;
import com.MAVLink.Messages.msg_request_data_stream;
import com.MAVLink.Messages.msg_set_mode;
import com.amap.api.maps.model.LatLng;
import com.elralio.gcs_amap.Global;

import io.dronefleet.mavlink.protocol.MavlinkPacket;
import io.dronefleet.mavlink.protocol.MavlinkPacketReader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙通讯: the classic Bluetooth (serial port) link to the bridge and the MAVLink messages sent
 * through it. The notify* callbacks run on the main thread.
 */
public abstract class CommunicationClient {
	/**
	 * The service record UUID passed to createRfcommSocketToServiceRecord.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int REQUEST_AUTO_CONNECT = 2;
	/**
	 * Codes for post, which turns each one into a single notify* call.
	 */
	private static final int CONNECTED = 1, DISCONNECTED = 2, NOT_AVAILABLE = 3;

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * volatile so that sending threads see the newest link; null when there is none.
	 */
	private volatile Link link;
	private String blueDev;
	public ProgressDialog BluetoothConnectDialog;
	public Module module = new Module();

	public CommunicationClient(Activity activity) {
		this.activity = activity;
	}

	public abstract void notifyConnected();

	public abstract void notifyDisconnected();

	public abstract void notifyDeviceNotAvailable();

	public abstract void notifyReceivedData(int count, IMAVLinkMessage m);

	/** Readies the adapter and starts the automatic search of a known bridge. */
	public void init() {
		BluetoothConnectDialog = new ProgressDialog(activity);
		BluetoothConnectDialog.setMessage("正在连接G-Box...");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			// No adapter: the dialog has not been shown, so there is nothing to dismiss.
			post(NOT_AVAILABLE, false);
			return;
		}
		// enable returns at once and turns the adapter on asynchronously, so the search may start
		// before the adapter is on.
		if (!adapter.isEnabled())
			adapter.enable();
		// The address comes back through the activity's onActivityResult under
		// REQUEST_AUTO_CONNECT.
		activity.startActivityForResult(new Intent(activity, AutoBluetoothSearch.class),
				REQUEST_AUTO_CONNECT);
	}

	/** Connects to the bridge unless a link to it is already up or on its way. */
	public void connect(String mac) {
		// A link counts as up or on its way until closed is set, so repeated calls with the same
		// address do not restart a connect that is still running.
		if (link != null && !link.closed && mac.equals(blueDev))
			return;
		reconnect(mac);
	}

	public void reconnect(String mac) {
		// The old link closes without notify, so switching bridges raises no disconnect callback.
		close(false);
		blueDev = mac;
		// Posted so the dialog is shown on the main thread, whichever thread calls reconnect.
		handler.post(new Runnable() {
			public void run() {
				showBluetoothDialog();
			}
		});
		link = new Link(mac);
		link.start();
	}

	public void disconnect() {
		close(true);
	}

	public void onDestroy() {
		// Clearing link first makes later sends drop their bytes, so the empty entry stays last in
		// the queue.
		Link l = link;
		link = null;
		// An empty entry closes the link once what is queued before it (the streams' stop) is out.
		if (l != null)
			l.queue.offer(new byte[0]);
		if (BluetoothConnectDialog != null)
			BluetoothConnectDialog.dismiss();
	}

	public String getBlueDev() {
		return blueDev;
	}

	public void showBluetoothDialog() {
		BluetoothConnectDialog.show();
	}

	/** Queues bytes for the bridge; they are dropped when there is no link. */
	public void sendBytesToComm(byte[] bytes) {
		Link l = link;
		// The queue is unbounded, so offer never blocks or fails.
		if (l != null)
			l.queue.offer(bytes);
	}

	/**
	 * Synchronized on the client, so two concurrent closes end the same link only once; Link.close
	 * also returns early once closed is set.
	 */
	private synchronized void close(boolean notify) {
		if (link != null)
			link.close(notify);
		link = null;
	}

	// Runs a notify* on the main thread; a link that never came up also closes the dialog.
	private void post(final int what, final boolean dismiss) {
		handler.post(new Runnable() {
			public void run() {
				if (dismiss && BluetoothConnectDialog != null)
					BluetoothConnectDialog.dismiss();
				if (what == CONNECTED)
					notifyConnected();
				else if (what == DISCONNECTED)
					notifyDisconnected();
				else
					notifyDeviceNotAvailable();
			}
		});
	}

	/** Connects, then reads packets; a second thread writes what is queued. */
	private class Link extends Thread {
		final String mac;
		/**
		 * Unbounded; an empty array is the stop marker that ends the writer.
		 */
		final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		BluetoothSocket socket;
		Thread writer;
		/**
		 * Set once, by close or by a failed start; volatile so that connect can read it without
		 * the lock.
		 */
		volatile boolean closed;
		/**
		 * Whether the socket connected; close uses it to choose between DISCONNECTED and
		 * NOT_AVAILABLE.
		 */
		boolean connected;

		Link(String mac) {
			this.mac = mac;
		}

		public void run() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// getRemoteDevice throws on an invalid address, so such an address ends here as not
			// available and closes the dialog.
			if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
				closed = true;
				post(NOT_AVAILABLE, true);
				return;
			}
			BluetoothDevice device = adapter.getRemoteDevice(mac);
			final OutputStream out;
			MavlinkPacketReader reader;
			try {
				BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
				// The socket is published under the lock, so a close that arrives during connect
				// closes it, which makes the blocking connect throw.
				synchronized (this) {
					if (closed)
						return;
					socket = s;
				}
				s.connect();
				out = s.getOutputStream();
				reader = new MavlinkPacketReader(s.getInputStream());
			} catch (IOException e) {
				// A failure before connecting reports not available and dismisses the dialog.
				close(true);
				return;
			}
			// Checked again because close may have run while connect blocked; in that case no
			// writer starts.
			synchronized (this) {
				if (closed)
					return;
				connected = true;
				writer = new Thread() {
					public void run() {
						try {
							byte[] bytes;
							// take blocks until bytes arrive. The empty marker from onDestroy ends
							// the loop and closes quietly, while a write error closes with a
							// callback. An interrupt from close reaches close again, which then
							// does nothing.
							while ((bytes = queue.take()).length > 0) {
								out.write(bytes);
								out.flush();
							}
							close(false);
						} catch (Exception e) {
							close(true);
						}
					}
				};
				writer.start();
			}
			// A bridge that connects is kept in the list the settings screen shows.
			SharedPreferences names = activity.getSharedPreferences("FlyNameList", 0);
			// commit writes synchronously, but on the link thread rather than the UI.
			if (!names.contains(mac)) {
				String name = device.getName();
				names.edit().putString(mac, name != null ? name : mac).commit();
			}
			// Posted only after the writer is running, so bytes sent from notifyConnected are
			// written.
			post(CONNECTED, false);
			try {
				while (true) {
					// next blocks until a packet is read; the loop ends only through an
					// IOException, which closes the link with a callback.
					MavlinkPacket p = reader.next();
					final IMAVLinkMessage m = MAVLink.decode(p);
					final int count = p.getRawBytes().length;
					// Packets that decode to null are skipped.
					if (m != null) {
						// count is the packet's full raw size; each message is posted on its own,
						// in arrival order.
						handler.post(new Runnable() {
							public void run() {
								notifyReceivedData(count, m);
							}
						});
					}
				}
			} catch (IOException e) {
				close(true);
			}
		}

		/**
		 * synchronized on the Link so it pairs with the closed checks in run.
		 */
		synchronized void close(boolean notify) {
			if (closed)
				return;
			closed = true;
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
			}
			// Wakes a read or write still waiting on the closed socket.
			interrupt();
			if (writer != null)
				writer.interrupt();
			// A link that had connected reports DISCONNECTED and leaves the dialog alone; one that
			// never connected reports NOT_AVAILABLE and dismisses it.
			if (notify)
				post(connected ? DISCONNECTED : NOT_AVAILABLE, !connected);
		}
	}

	/** Turns a chosen bridge (settings or automatic search) into a message. */
	public static class Module {
		public Message handleOnActivityResult(Activity activity, int requestCode, int resultCode,
				Intent data) {
			// A null intent, as from a search that ended without a match, gives no address.
			String address = data == null ? null
					: data.getStringExtra(ConfigBluetooth.EXTRA_DEVICE_ADDRESS);
			// Only RESULT_OK with an address yields a message; otherwise the caller gets null.
			if (resultCode != Activity.RESULT_OK || address == null)
				return null;
			Message msg = Message.obtain();
			msg.getData().putString("bluetoothDeviceAddress", address);
			return msg;
		}
	}

	private void send(IMAVLinkMessage m) {
		// The bytes go through the link's queue, so without a link they are dropped.
		sendBytesToComm(MAVLink.createMessage(m));
	}

	public void request_read(String name) {
		msg_param_request_read m = new msg_param_request_read();
		m.param_id = MAVLink.paramId(name);
		send(m);
	}

	/** Writes a parameter and keeps it in Global.ParamList until the copter echoes it. */
	public void setParamA(String name, float value) {
		// A put on a name already present updates its value but keeps its place in the insertion
		// order.
		Global.ParamList.put(name, value);
		setParamB(name, value);
	}

	public void setParamB(String name, float value) {
		msg_param_set m = new msg_param_set();
		m.param_id = MAVLink.paramId(name);
		m.param_value = value;
		send(m);
	}

	public void setCompassParam(Map<String, Float> map) {
		for (Map.Entry<String, Float> e : map.entrySet()) {
			// Each entry is recorded before its write is queued, so its echo always finds the
			// record.
			Global.CompassParamList.put(e.getKey(), e.getValue());
			setParamB(e.getKey(), e.getValue());
		}
	}

	public void GetWP(short seq) {
		msg_mission_request m = new msg_mission_request();
		m.seq = seq;
		send(m);
	}

	public void setWPCount(short count) {
		msg_mission_count m = new msg_mission_count();
		m.count = count;
		send(m);
	}

	private static msg_mission_item missionItem(LatLng point, short seq, float alt) {
		msg_mission_item m = new msg_mission_item();
		// MAVLink mission items carry latitude in x and longitude in y.
		m.x = (float) point.latitude;
		m.y = (float) point.longitude;
		m.z = alt;
		m.seq = seq;
		return m;
	}

	public void SetWP(LatLng point, short seq, float alt, short command, short frame) {
		msg_mission_item m = missionItem(point, seq, alt);
		m.command = command;
		m.frame = frame;
		send(m);
	}

	/** A guided-mode target: a waypoint item whose current is 2. */
	public void setGuidedModeWP(LatLng point, short seq, float alt, float param1, float param2,
			float param3, float param4, int current) {
		msg_mission_item m = missionItem(point, seq, alt);
		m.param1 = param1;
		m.param2 = param2;
		m.param3 = param3;
		m.param4 = param4;
		m.current = current;
		// Command and frame are fixed here, whereas SetWP takes them from its caller.
		m.command = (short) MAVLink.MAV_CMD.WAYPOINT.getValue();
		m.frame = MAVLink.MAV_FRAME.GLOBAL_RELATIVE_ALT.getValue();
		send(m);
	}

	public void getDatastream(MAVLink.MAV_DATA_STREAM stream, MAVLink.MAV_DATA_SPEED speed,
			int start) {
		msg_request_data_stream m = new msg_request_data_stream();
		m.req_stream_id = stream.getValue();
		m.req_message_rate = (short) speed.getValue();
		// 1 starts the stream and 0 stops it.
		m.start_stop = start;
		send(m);
	}

	public void setMode(String name) {
		// The enum name is matched regardless of case; every match is sent, and an unknown name
		// sends nothing.
		for (MAVLink.ac2modes mode : MAVLink.ac2modes.values())
			if (mode.name().equalsIgnoreCase(name))
				setMode(mode);
	}

	public void setMode(MAVLink.ac2modes mode) {
		msg_set_mode m = new msg_set_mode();
		m.custom_mode = mode.getValue();
		send(m);
	}

	public void doARM(boolean arm) {
		msg_command_long m = new msg_command_long();
		m.command = (short) MAVLink.MAV_CMD.COMPONENT_ARM_DISARM.getValue();
		// 1 arms and 0 disarms.
		m.param1 = arm ? 1 : 0;
		send(m);
	}

	/** RC override from MAVLink.ch1out..ch8out. */
	public void SetChannel() {
		msg_rc_channels_override m = new msg_rc_channels_override();
		m.chan1_raw = MAVLink.ch1out;
		m.chan2_raw = MAVLink.ch2out;
		m.chan3_raw = MAVLink.ch3out;
		m.chan4_raw = MAVLink.ch4out;
		m.chan5_raw = MAVLink.ch5out;
		m.chan6_raw = MAVLink.ch6out;
		m.chan7_raw = MAVLink.ch7out;
		m.chan8_raw = MAVLink.ch8out;
		send(m);
	}

	/**
	 * Follow-me: the RC outputs MainActivity computed toward the phone (roll, pitch, gimbal), and the
	 * copter turned to a heading in degrees (relative 0: from north).
	 */
	public void SetMobileOut(float heading, int relative) {
		// The channel override is queued before the yaw command, so the two go out in that order.
		SetChannel();
		msg_command_long m = new msg_command_long();
		m.command = (short) MAVLink.MAV_CMD.CONDITION_YAW.getValue();
		m.param1 = heading;
		m.param4 = relative;
		send(m);
	}

	public void startpair() {
		msg_pair m = new msg_pair();
		m.start = 1;
		send(m);
	}

	public void stoppair() {
		// A new msg_pair with start left at its default value.
		send(new msg_pair());
	}
}
