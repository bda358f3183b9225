package com.MAVLink.Messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.model.LatLng;

import io.dronefleet.mavlink.protocol.MavlinkPacketReader;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MAVLinkTest {
	private static IMAVLinkMessage decode(byte[] bytes) throws IOException {
		return MAVLink.decode(new MavlinkPacketReader(new ByteArrayInputStream(bytes)).next());
	}

	@Test
	public void heartbeatIsFramedByteForByteAndDecodedIntoState() throws IOException {
		msg_heartbeat h = new msg_heartbeat();
		h.custom_mode = 5;
		h.type = MAVLink.MAV_TYPE.QUADROTOR;
		h.autopilot = MAVLink.MAV_AUTOPILOT.ARDUPILOTMEGA;
		h.base_mode = 0x81;
		h.system_status = 4;
		byte[] bytes = MAVLink.createMessage(h, 7, 1, 1);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		assertEquals("fe090701010005000000020381040339c9", hex.toString());

		MAVLink.armed = false;
		assertEquals(MAVLink.MAV_TYPE.QUADROTOR, ((msg_heartbeat) decode(bytes)).type);
		assertTrue(MAVLink.armed);
		assertEquals(MAVLink.ac2modes.LOITER, MAVLink.mode);
		bytes[bytes.length - 1] ^= 1;
		assertNull(decode(bytes));
	}

	@Test
	public void statusGpsAndAttitudeReachTheirFields() throws IOException {
		msg_sys_status s = new msg_sys_status();
		s.voltage_battery = 11700;
		decode(MAVLink.createMessage(s));
		assertEquals(11.7f, MAVLink.voltage_battery, 1e-4);

		msg_gps_raw_int g = new msg_gps_raw_int();
		g.lat = 231359800;
		g.lon = 1133296430;
		g.fix_type = 3;
		g.satellites_visible = 9;
		decode(MAVLink.createMessage(g));
		assertEquals(9, MAVLink.satellites);
		assertEquals(3, MAVLink.GPS_Fix_Status);
		assertEquals(23.13598, MAVLink.myPos.latitude, 1e-7);
		assertEquals(113.329643, MAVLink.myPos.longitude, 1e-7);

		// Degrees for the app, radians on the wire.
		msg_attitude a = new msg_attitude();
		a.yaw = 90;
		byte[] bytes = MAVLink.createMessage(a);
		assertEquals(Math.PI / 2, ByteBuffer.wrap(bytes, 6 + 12, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat(), 1e-6);
		assertEquals(90, ((msg_attitude) decode(bytes)).yaw, 1e-4);
	}

	@Test
	public void distanceInMetresAndBearingInRadians() {
		LatLng o = new LatLng(0, 0);
		assertEquals(111195, MAVLink.CalcDistance(o, new LatLng(0, 1)), 1);
		assertEquals(10, MAVLink.CalcDistance(new LatLng(23.13598, 113.329643),
				new LatLng(23.13598 + 10 / 111195.0, 113.329643)), 0.01);
		assertEquals(0, MAVLink.CalcAngle(o, new LatLng(1, 0)), 1e-9);
		assertEquals(Math.PI / 2, MAVLink.CalcAngle(o, new LatLng(0, 1)), 1e-9);
		assertEquals(-Math.PI / 2, MAVLink.CalcAngle(o, new LatLng(0, -1)), 1e-9);
	}
}
