/*
 * Robolectric tests for CommunicationClient, the Bluetooth link to the vehicle. An anonymous
 * subclass records each notify callback into events. connect opens an RFCOMM socket whose shadow
 * the tests feed and drain, and the MAVLink messages written by each sender method are read back
 * in call order. init runs before each test, and the first test checks that it has already asked
 * for AutoBluetoothSearch; onDestroy is called after each test. await idles the main looper while
 * polling, so callbacks posted there run.
 */
package com.elralio.gcs_amap.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.MAVLink.Messages.IMAVLinkMessage;
import com.MAVLink.Messages.MAVLink;
import com.MAVLink.Messages.msg_command_long;
import com.MAVLink.Messages.msg_heartbeat;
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

import io.dronefleet.mavlink.protocol.MavlinkPacketReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CommunicationClientTest {
	private static final String MAC = "00:11:22:33:44:55";
	/**
	 * Notify callbacks in arrival order: strings for link state, the decoded message object for
	 * received data; await indexes into this list.
	 */
	private final List<Object> events = new ArrayList<Object>();
	private Activity activity;
	private CommunicationClient client;

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		client = new CommunicationClient(activity) {
			public void notifyConnected() {
				events.add("connected");
			}

			public void notifyDisconnected() {
				events.add("disconnected");
			}

			public void notifyDeviceNotAvailable() {
				events.add("not available");
			}

			public void notifyReceivedData(int count, IMAVLinkMessage m) {
				events.add(m);
			}
		};
		client.init();
	}

	@After
	public void tearDown() {
		client.onDestroy();
	}

	/**
	 * Polls up to 500 rounds of 10 ms, about five seconds, idling the main looper each round;
	 * returns the n-th event, or throws IndexOutOfBoundsException if fewer than n+1 arrived in
	 * time.
	 */
	private Object await(int n) throws InterruptedException {
		for (int i = 0; i < 500 && events.size() <= n; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return events.get(n);
	}

	/**
	 * Shadow of an RFCOMM socket to MAC; the tests use its input feeder to act as the vehicle and
	 * its output sink to read what the client wrote, treating it as the client's own link.
	 */
	private ShadowBluetoothSocket socket() throws Exception {
		return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(UUID.randomUUID()));
	}

	@Test
	public void connectNotifiesAndHandsOnDecodedData() throws Exception {
		assertEquals(AutoBluetoothSearch.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		client.connect(MAC);
		// A successful connect must notify, show the connection dialog, remember MAC as the
		// current device and store it in FlyNameList.
		assertEquals("connected", await(0));
		assertTrue(client.BluetoothConnectDialog.isShowing());
		assertEquals(MAC, client.getBlueDev());
		assertTrue(activity.getSharedPreferences("FlyNameList", 0).contains(MAC));

		msg_heartbeat h = new msg_heartbeat();
		h.type = MAVLink.MAV_TYPE.QUADROTOR;
		h.autopilot = MAVLink.MAV_AUTOPILOT.ARDUPILOTMEGA;
		h.base_mode = 128;
		// armed is reset first, so only decoding the heartbeat with base_mode 128 can make the
		// check below pass.
		MAVLink.armed = false;
		socket().getInputStreamFeeder().write(MAVLink.createMessage(h, 0, 1, 1));
		assertTrue(await(1) instanceof msg_heartbeat);
		assertTrue(MAVLink.armed);
	}

	@Test
	public void failuresNotify() throws Exception {
		// An address that is not a valid MAC must yield not available and leave the connection
		// dialog hidden.
		client.connect("no address");
		assertEquals("not available", await(0));
		assertFalse(client.BluetoothConnectDialog.isShowing());
		client.connect(MAC);
		assertEquals("connected", await(1));
		// Closing the feeder ends the input stream, which the client must report as disconnected.
		socket().getInputStreamFeeder().close();
		assertEquals("disconnected", await(2));
		// a bridge that does not answer
		socket().setConnectException(new java.io.IOException());
		// With the connect made to throw, a new connect reports not available, as for a bad
		// address.
		client.connect(MAC);
		assertEquals("not available", await(3));
	}

	@Test
	public void sendersWriteTheirMessages() throws Exception {
		// ParamList is shared static state, cleared so the checks below see only what these
		// senders add.
		Global.ParamList.clear();
		client.connect(MAC);
		await(0);
		// ch3out is read by the channel senders; both RC overrides below must carry this 1100.
		MAVLink.ch3out = 1100;
		client.request_read("RTL_ALT");
		client.setParamA("RTL_ALT", 3000);
		client.setParamB("WPNAV_SPEED", 833);
		client.setCompassParam(Collections.singletonMap("COMPASS_OFS_X", 12f));
		client.GetWP((short) 1);
		client.setWPCount((short) 2);
		client.SetWP(new LatLng(23.5, 113.25), (short) 1, 5, (short) 22, (short) 3);
		client.setGuidedModeWP(new LatLng(23.25, 113.5), (short) 0, 12, 0, 0, 0, 0, 2);
		client.getDatastream(MAVLink.MAV_DATA_STREAM.EXTRA1, MAVLink.MAV_DATA_SPEED.rate4, 1);
		client.setMode("Stabilize");
		client.setMode(MAVLink.ac2modes.RTL);
		client.doARM(true);
		client.SetChannel();
		client.SetMobileOut(90, 0);
		client.startpair();
		client.stoppair();
		// setParamA and setCompassParam record their values in the shared lists, while setParamB
		// only sends.
		assertTrue(Global.ParamList.containsKey("RTL_ALT"));
		assertFalse(Global.ParamList.containsKey("WPNAV_SPEED"));
		assertTrue(Global.CompassParamList.containsKey("COMPASS_OFS_X"));

		// Reads the written bytes back as packets in the order the senders were called; a wrong
		// message type makes the cast throw.
		MavlinkPacketReader r = new MavlinkPacketReader(socket().getOutputStreamSink());
		assertEquals("RTL_ALT", new String(((msg_param_request_read) MAVLink.unpack(r.next())).param_id).trim());
		assertEquals(3000, ((msg_param_set) MAVLink.unpack(r.next())).param_value, 0);
		assertEquals("WPNAV_SPEED", new String(((msg_param_set) MAVLink.unpack(r.next())).param_id).trim());
		// The compass value 12f goes out as a param_set with value 12.
		assertEquals(12, ((msg_param_set) MAVLink.unpack(r.next())).param_value, 0);
		assertEquals(1, ((msg_mission_request) MAVLink.unpack(r.next())).seq);
		assertEquals(2, ((msg_mission_count) MAVLink.unpack(r.next())).count);
		// SetWP puts latitude in x and its third argument in z, followed by command and frame.
		msg_mission_item wp = (msg_mission_item) MAVLink.unpack(r.next());
		assertEquals(23.5, wp.x, 1e-5);
		assertEquals(5, wp.z, 0);
		assertEquals(22, wp.command);
		assertEquals(3, wp.frame);
		// setGuidedModeWP also sends a mission item, with longitude in y and its last argument, 2,
		// as current.
		wp = (msg_mission_item) MAVLink.unpack(r.next());
		assertEquals(113.5, wp.y, 1e-5);
		assertEquals(2, wp.current);
		msg_request_data_stream ds = (msg_request_data_stream) MAVLink.unpack(r.next());
		// EXTRA1 goes out as stream id 10, and the trailing 1 as start_stop.
		assertEquals(10, ds.req_stream_id);
		assertEquals(1, ds.start_stop);
		// Stabilize by name must map to custom_mode 0, and ac2modes.RTL to 6.
		assertEquals(0, ((msg_set_mode) MAVLink.unpack(r.next())).custom_mode);
		assertEquals(6, ((msg_set_mode) MAVLink.unpack(r.next())).custom_mode);
		msg_command_long arm = (msg_command_long) MAVLink.unpack(r.next());
		assertEquals(400, arm.command);
		assertEquals(1, arm.param1, 0);
		assertEquals(1100, ((msg_rc_channels_override) MAVLink.unpack(r.next())).chan3_raw);
		assertEquals(1100, ((msg_rc_channels_override) MAVLink.unpack(r.next())).chan3_raw);
		// After the two overrides comes a command_long whose param1 is SetMobileOut's 90, then
		// pair messages with start 1 and then 0.
		assertEquals(90, ((msg_command_long) MAVLink.unpack(r.next())).param1, 0);
		assertEquals(1, ((msg_pair) MAVLink.unpack(r.next())).start);
		assertEquals(0, ((msg_pair) MAVLink.unpack(r.next())).start);
	}

	@Test
	public void moduleTurnsOnlyAChosenBridgeIntoAMessage() {
		Intent data = new Intent().putExtra(ConfigBluetooth.EXTRA_DEVICE_ADDRESS, MAC);
		// A result becomes a message carrying the address only with RESULT_OK and data holding
		// EXTRA_DEVICE_ADDRESS; a cancel, a missing extra or null data all give null.
		Message msg = client.module.handleOnActivityResult(activity, 1, Activity.RESULT_OK, data);
		assertEquals(MAC, msg.getData().getString("bluetoothDeviceAddress"));
		assertNull(client.module.handleOnActivityResult(activity, 1, Activity.RESULT_CANCELED, data));
		assertNull(client.module.handleOnActivityResult(activity, 1, Activity.RESULT_OK, new Intent()));
		assertNull(client.module.handleOnActivityResult(activity, 1, Activity.RESULT_OK, null));
	}
}
