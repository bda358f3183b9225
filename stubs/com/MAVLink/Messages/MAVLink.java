/*
 * Stand-in for the MAVLink library's MAVLink class (com.MAVLink.Messages), which no registry serves:
 * the copter's state as last decoded, the app's RC outputs, the enums the app names, and MAVLink v1
 * packing and decoding. Framing and checksums are handed to io.dronefleet.mavlink:mavlink-protocol.
 */
package com.MAVLink.Messages;

import com.amap.api.maps.model.LatLng;

import io.dronefleet.mavlink.protocol.MavlinkPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MAVLink {
	public static final double rad2deg = 180.0 / Math.PI;
	public static final int PARAM_TYPE_REAL32 = 9, MODE_FLAG_CUSTOM_MODE = 1, MODE_FLAG_SAFETY_ARMED = 128;
	// The app's own system and component ids.
	private static final int GCS_SYSTEM = 255, GCS_COMPONENT = 190;
	private static final double EARTH_RADIUS = 6371000;

	// The copter's state, updated by decode() from what it sends.
	public static boolean armed;
	public static ac2modes mode = ac2modes.STABILIZE;
	public static float voltage_battery, alt;
	public static int satellites, GPS_Fix_Status, throttle;
	public static LatLng myPos = new LatLng(0, 0);
	public static short ch1in, ch2in, ch3in, ch4in, ch5in, ch6in, ch7in, ch8in;
	// The app's RC override outputs.
	public static short ch1out, ch2out, ch3out, ch4out, ch5out, ch6out, ch7out, ch8out;

	private static int sequence;

	/** The copter's flight modes, by its mode numbers. */
	public enum ac2modes {
		STABILIZE(0), AUTO(3), GUIDED(4), LOITER(5), RTL(6), LAND(9), TOY(11);
		private final int value;

		ac2modes(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum MAV_TYPE {
		GENERIC(0), QUADROTOR(2), GCS(6);
		private final int value;

		MAV_TYPE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum MAV_AUTOPILOT {
		GENERIC(0), ARDUPILOTMEGA(3);
		private final int value;

		MAV_AUTOPILOT(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum MAV_DATA_STREAM {
		ALL(0), RAW_SENSORS(1), EXTENDED_STATUS(2), RC_CHANNELS(3), EXTRA1(10), EXTRA2(11);
		private final int value;

		MAV_DATA_STREAM(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** Stream rates in Hz. */
	public enum MAV_DATA_SPEED {
		rate0(0), rateslow(2), rateattitude(10), rate4(4), rate5(5), raterc(5);
		private final int value;

		MAV_DATA_SPEED(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum MAV_CMD {
		WAYPOINT(16), TAKEOFF(22), CONDITION_YAW(115), COMPONENT_ARM_DISARM(400);
		private final int value;

		MAV_CMD(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum MAV_FRAME {
		GLOBAL(0), GLOBAL_RELATIVE_ALT(3);
		private final int value;

		MAV_FRAME(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/** The mode's name as shown and spoken. */
	public static String GetModeStr(ac2modes mode) {
		switch (mode) {
		case STABILIZE:
			return "自稳模式";
		case AUTO:
			return "自动模式";
		case GUIDED:
			return "指点飞行模式";
		case LOITER:
			return "悬停模式";
		case RTL:
			return "返航模式";
		case LAND:
			return "降落模式";
		default:
			return "初始模式";
		}
	}

	/** Great-circle distance in metres. */
	public static double CalcDistance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1, dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}

	/** Bearing from a to b in radians, clockwise from north (-PI..PI). */
	public static double CalcAngle(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		return Math.atan2(Math.sin(dLng) * Math.cos(lat2),
				Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng));
	}

	/** A parameter name as the 16-byte, zero-padded param_id. */
	public static byte[] paramId(String name) {
		return Arrays.copyOf(name.getBytes(), 16);
	}

	/** The app's packet for msg. */
	public static byte[] createMessage(IMAVLinkMessage msg) {
		int seq;
		synchronized (MAVLink.class) {
			seq = sequence++ & 255;
		}
		return createMessage(msg, seq, GCS_SYSTEM, GCS_COMPONENT);
	}

	public static byte[] createMessage(IMAVLinkMessage msg, int seq, int sysId, int compId) {
		ByteBuffer b = ByteBuffer.allocate(msg.length).order(ByteOrder.LITTLE_ENDIAN);
		msg.pack(b);
		return MavlinkPacket.createMavlink1Packet(seq, sysId, compId, msg.messageType, msg.crcExtra,
				b.array()).getRawBytes();
	}

	/** The message a packet holds, or null if it is unknown or its checksum fails. */
	public static IMAVLinkMessage unpack(MavlinkPacket p) {
		IMAVLinkMessage m;
		switch (p.getMessageId()) {
		case 0: m = new msg_heartbeat(); break;
		case 1: m = new msg_sys_status(); break;
		case 11: m = new msg_set_mode(); break;
		case 20: m = new msg_param_request_read(); break;
		case 22: m = new msg_param_value(); break;
		case 23: m = new msg_param_set(); break;
		case 24: m = new msg_gps_raw_int(); break;
		case 27: m = new msg_raw_imu(); break;
		case 30: m = new msg_attitude(); break;
		case 35: m = new msg_rc_channels_raw(); break;
		case 39: m = new msg_mission_item(); break;
		case 40: m = new msg_mission_request(); break;
		case 44: m = new msg_mission_count(); break;
		case 66: m = new msg_request_data_stream(); break;
		case 70: m = new msg_rc_channels_override(); break;
		case 74: m = new msg_vfr_hud(); break;
		case 76: m = new msg_command_long(); break;
		case 150: m = new msg_sensor_offsets(); break;
		case 200: m = new msg_pair(); break;
		case 201: m = new msg_pair_done(); break;
		default: return null;
		}
		if (p.isMavlink2() || !p.validateCrc(m.crcExtra))
			return null;
		// A shorter payload is zero-padded, as MAVLink does.
		m.unpack(ByteBuffer.wrap(Arrays.copyOf(p.getPayload(), m.length)).order(ByteOrder.LITTLE_ENDIAN));
		return m;
	}

	/** Unpacks a packet from the copter and updates the state above from it. */
	public static IMAVLinkMessage decode(MavlinkPacket p) {
		IMAVLinkMessage m = unpack(p);
		if (m instanceof msg_heartbeat) {
			msg_heartbeat h = (msg_heartbeat) m;
			armed = (h.base_mode & MODE_FLAG_SAFETY_ARMED) != 0;
			for (ac2modes v : ac2modes.values())
				if (v.getValue() == h.custom_mode)
					mode = v;
		} else if (m instanceof msg_sys_status) {
			voltage_battery = (((msg_sys_status) m).voltage_battery & 0xffff) / 1000f;
		} else if (m instanceof msg_gps_raw_int) {
			msg_gps_raw_int g = (msg_gps_raw_int) m;
			satellites = g.satellites_visible;
			GPS_Fix_Status = g.fix_type;
			myPos = new LatLng(g.lat / 1E7, g.lon / 1E7);
		} else if (m instanceof msg_vfr_hud) {
			alt = ((msg_vfr_hud) m).alt;
			throttle = ((msg_vfr_hud) m).throttle;
		} else if (m instanceof msg_rc_channels_raw) {
			msg_rc_channels_raw r = (msg_rc_channels_raw) m;
			ch1in = r.chan1_raw;
			ch2in = r.chan2_raw;
			ch3in = r.chan3_raw;
			ch4in = r.chan4_raw;
			ch5in = r.chan5_raw;
			ch6in = r.chan6_raw;
			ch7in = r.chan7_raw;
			ch8in = r.chan8_raw;
		}
		return m;
	}
}
