/*
 * Stand-in for the copter with its Bluetooth bridge: a plain device that answers the app in MAVLink
 * on an InputStream (what the app writes) and an OutputStream (what the app reads). No physics:
 * position, altitude and heading step toward their targets. It talks once the app has sent
 * something, as the bridge passes data only while a phone is connected.
 */
package copter;

import com.MAVLink.Messages.IMAVLinkMessage;
import com.MAVLink.Messages.MAVLink;
import com.MAVLink.Messages.MAVLink.ac2modes;
import com.MAVLink.Messages.msg_attitude;
import com.MAVLink.Messages.msg_command_long;
import com.MAVLink.Messages.msg_gps_raw_int;
import com.MAVLink.Messages.msg_heartbeat;
import com.MAVLink.Messages.msg_mission_count;
import com.MAVLink.Messages.msg_mission_item;
import com.MAVLink.Messages.msg_mission_request;
import com.MAVLink.Messages.msg_pair;
import com.MAVLink.Messages.msg_pair_done;
import com.MAVLink.Messages.msg_param_request_read;
import com.MAVLink.Messages.msg_param_set;
import com.MAVLink.Messages.msg_param_value;
import com.MAVLink.Messages.msg_raw_imu;
import com.MAVLink.Messages.msg_rc_channels_override;
import com.MAVLink.Messages.msg_rc_channels_raw;
import com.MAVLink.Messages.msg_request_data_stream;
import com.MAVLink.Messages.msg_sensor_offsets;
import com.MAVLink.Messages.msg_set_mode;
import com.MAVLink.Messages.msg_sys_status;
import com.MAVLink.Messages.msg_vfr_hud;

import io.dronefleet.mavlink.protocol.MavlinkPacketReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CopterStandIn {
	/** The compass offsets that centre the magnetometer: compass calibration should find these. */
	public static final int MAG_OFS_X = 55, MAG_OFS_Y = -35, MAG_OFS_Z = 25;
	public static final double HOME_LAT = 23.13598, HOME_LNG = 113.329643;
	// The earth's field in the magnetometer's units: horizontal (to north) and down.
	private static final double FIELD_H = 400, FIELD_V = 300;
	// Seconds for one whole circle of the raw sensor turn.
	private static final double TURN = 10;
	private static final double M_PER_DEG = 111320;
	// The streams it sends; extra1 carries the attitude, extra2 the vfr_hud.
	private static final int[] STREAMS = { MAVLink.MAV_DATA_STREAM.RAW_SENSORS.getValue(),
			MAVLink.MAV_DATA_STREAM.EXTENDED_STATUS.getValue(), MAVLink.MAV_DATA_STREAM.RC_CHANNELS.getValue(),
			MAVLink.MAV_DATA_STREAM.EXTRA1.getValue(), MAVLink.MAV_DATA_STREAM.EXTRA2.getValue() };

	private final InputStream in;
	private final OutputStream out;
	private final ConcurrentLinkedQueue<IMAVLinkMessage> received = new ConcurrentLinkedQueue<IMAVLinkMessage>();
	private final Map<String, Float> params = new LinkedHashMap<String, Float>();
	private final List<msg_mission_item> mission = new ArrayList<msg_mission_item>();
	private final int[] rates = new int[256];
	private final long[] sentAt = new long[256];
	private volatile boolean running;
	// Until this time (ms) the app's parameter writes are lost on the air, as on a noisy link.
	public volatile long loseWritesUntil;
	private Thread reader, runner;
	private int seq;
	private long bootTime, heartbeatAt, pairAt, rawStart;
	private boolean linked;

	private boolean armed;
	private ac2modes mode = ac2modes.STABILIZE;
	private double lat = HOME_LAT, lng = HOME_LNG, alt, yaw, roll, pitch, speed, climb;
	private double homeLat = HOME_LAT, homeLng = HOME_LNG, tLat = HOME_LAT, tLng = HOME_LNG, tAlt;
	private double yawTarget = Double.NaN, volts = 11.8;
	private short[] rc = { 1500, 1500, 1100, 1500, 1500, 1500, 1500, 1500 };

	public CopterStandIn(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
		String[] names = { "RATE_PIT_P", "RATE_PIT_I", "RATE_PIT_D", "RATE_RLL_P", "RATE_RLL_I",
				"RATE_RLL_D", "RTL_ALT", "RTL_ALT_FINAL", "WPNAV_SPEED", "FS_BATT_VOLTAGE",
				"COMPASS_AUTODEC", "COMPASS_DEC", "COMPASS_OFS_X", "COMPASS_OFS_Y", "COMPASS_OFS_Z" };
		float[] values = { 0.15f, 0.1f, 0.004f, 0.15f, 0.1f, 0.004f, 1500, 0, 500, 10.5f, 1, 0, 15,
				-10, 5 };
		for (int i = 0; i < names.length; i++)
			params.put(names[i], values[i]);
		// Mission: item 0 home, item 1 take-off to 10 m.
		mission.add(item(0, MAVLink.MAV_CMD.WAYPOINT, 0));
		mission.add(item(1, MAVLink.MAV_CMD.TAKEOFF, 10));
	}

	public synchronized void start() {
		if (running)
			return;
		running = true;
		bootTime = System.currentTimeMillis();
		reader = new Thread("copter-reader") {
			public void run() {
				read();
			}
		};
		runner = new Thread("copter") {
			public void run() {
				loop();
			}
		};
		reader.setDaemon(true);
		runner.setDaemon(true);
		reader.start();
		runner.start();
	}

	public synchronized void stop() {
		running = false;
		for (Thread t : new Thread[] { reader, runner }) {
			if (t == null)
				continue;
			t.interrupt();
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// Reads the app's packets; when its writer is gone it waits for the next one.
	private void read() {
		while (running) {
			try {
				MavlinkPacketReader r = new MavlinkPacketReader(in);
				while (running) {
					IMAVLinkMessage m = MAVLink.unpack(r.next());
					if (m != null && !(m instanceof msg_param_set && System.currentTimeMillis() < loseWritesUntil))
						received.add(m);
				}
			} catch (IOException e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	// The one thread that writes: answers, steps the copter and sends what is due.
	private void loop() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			IMAVLinkMessage m;
			while ((m = received.poll()) != null) {
				linked = true;
				handle(m, now);
			}
			step((now - last) / 1000.0);
			last = now;
			if (linked) {
				if (now - heartbeatAt >= 1000) {
					heartbeatAt = now;
					send(heartbeat());
				}
				if (pairAt > 0 && now >= pairAt) {
					pairAt = 0;
					send(new msg_pair_done());
				}
				for (int id : STREAMS) {
					if (rates[id] > 0 && now - sentAt[id] >= 1000 / rates[id]) {
						sentAt[id] = now;
						sendStream(id, now);
					}
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void send(IMAVLinkMessage m) {
		try {
			out.write(MAVLink.createMessage(m, seq++ & 255, 1, 1));
			out.flush();
		} catch (IOException e) {
			// Nobody reads now: the message is lost, as on the air.
		}
	}

	/**
	 * This answers fewer messages than ArduCopter: a parameter list request or a mission list
	 * request gets no reply, and no command gets a COMMAND_ACK.
	 */
	private void handle(IMAVLinkMessage m, long now) {
		if (m instanceof msg_param_request_read) {
			msg_param_request_read r = (msg_param_request_read) m;
			String name = new String(r.param_id).trim();
			if (r.param_index >= 0 && r.param_index < params.size())
				name = new ArrayList<String>(params.keySet()).get(r.param_index);
			if (params.containsKey(name))
				send(paramValue(name));
		} else if (m instanceof msg_param_set) {
			msg_param_set s = (msg_param_set) m;
			String name = new String(s.param_id).trim();
			if (params.containsKey(name)) {
				params.put(name, s.param_value);
				send(paramValue(name));
			}
		} else if (m instanceof msg_mission_count) {
			// The list is resized at once and nothing goes back. In the MAVLink mission protocol
			// the vehicle requests each item and ends with a MISSION_ACK.
			int count = ((msg_mission_count) m).count;
			while (mission.size() > count)
				mission.remove(mission.size() - 1);
			while (mission.size() < count)
				mission.add(item(mission.size(), MAVLink.MAV_CMD.WAYPOINT, 0));
		} else if (m instanceof msg_mission_item) {
			msg_mission_item i = (msg_mission_item) m;
			if (i.current == 2) {
				// A guided-mode target.
				tLat = i.x;
				tLng = i.y;
				tAlt = i.z;
				if (armed)
					mode = ac2modes.GUIDED;
			} else if (i.seq >= 0 && i.seq < mission.size()) {
				mission.set(i.seq, i);
			}
		} else if (m instanceof msg_mission_request) {
			int s = ((msg_mission_request) m).seq;
			if (s >= 0 && s < mission.size())
				send(mission.get(s));
		} else if (m instanceof msg_request_data_stream) {
			msg_request_data_stream r = (msg_request_data_stream) m;
			int rate = r.start_stop == 1 ? r.req_message_rate : 0;
			for (int id : STREAMS) {
				if (r.req_stream_id == MAVLink.MAV_DATA_STREAM.ALL.getValue() || r.req_stream_id == id) {
					if (id == MAVLink.MAV_DATA_STREAM.RAW_SENSORS.getValue() && rate > 0 && rates[id] == 0)
						rawStart = now;
					rates[id] = rate;
				}
			}
		} else if (m instanceof msg_set_mode) {
			for (ac2modes v : ac2modes.values())
				if (v.getValue() == ((msg_set_mode) m).custom_mode)
					setMode(v);
		} else if (m instanceof msg_command_long) {
			msg_command_long c = (msg_command_long) m;
			if (c.command == MAVLink.MAV_CMD.COMPONENT_ARM_DISARM.getValue()) {
				// Any arm request is accepted with no pre-arm checks, whereas ArduCopter can
				// refuse one.
				armed = c.param1 == 1;
				homeLat = tLat = lat;
				homeLng = tLng = lng;
				tAlt = alt;
			} else if (c.command == MAVLink.MAV_CMD.CONDITION_YAW.getValue()) {
				// Only param1 is used, as an absolute heading turned the short way at 90 degrees a
				// second. MAVLink's param2 speed, param3 direction and param4 relative flag are
				// ignored.
				yawTarget = c.param1;
			}
		} else if (m instanceof msg_rc_channels_override) {
			msg_rc_channels_override o = (msg_rc_channels_override) m;
			short[] v = { o.chan1_raw, o.chan2_raw, o.chan3_raw, o.chan4_raw, o.chan5_raw,
					o.chan6_raw, o.chan7_raw, o.chan8_raw };
			// 0 and 65535 leave a channel to the radio.
			for (int i = 0; i < 8; i++)
				if (v[i] != 0 && v[i] != -1)
					rc[i] = v[i];
		} else if (m instanceof msg_pair) {
			pairAt = ((msg_pair) m).start == 1 ? now + 2000 : 0;
		}
	}

	private void setMode(ac2modes m) {
		mode = m;
		yawTarget = Double.NaN;
		tLat = lat;
		tLng = lng;
		tAlt = alt;
		if (m == ac2modes.AUTO && armed)
			tAlt = mission.size() > 1 ? mission.get(1).z : 10;
		else if (m == ac2modes.LAND)
			tAlt = 0;
	}

	private void step(double dt) {
		if (!armed) {
			alt = Math.max(0, alt - 3 * dt);
			speed = climb = roll = pitch = 0;
			return;
		}
		if (mode == ac2modes.RTL) {
			tLat = homeLat;
			tLng = homeLng;
			boolean home = Math.abs(lat - homeLat) * M_PER_DEG < 1 && Math.abs(lng - homeLng) * M_PER_DEG < 1;
			tAlt = home ? params.get("RTL_ALT_FINAL") / 100 : Math.max(tAlt, params.get("RTL_ALT") / 100);
		} else if (mode == ac2modes.LOITER) {
			// Sticks: ch1 right, ch2 back, ch3 up, ch4 turn.
			double fwd = (1500 - rc[1]) / 400.0 * 5 * dt, right = (rc[0] - 1500) / 400.0 * 5 * dt;
			double y = Math.toRadians(yaw);
			tLat += (fwd * Math.cos(y) - right * Math.sin(y)) / M_PER_DEG;
			tLng += (fwd * Math.sin(y) + right * Math.cos(y)) / M_PER_DEG / Math.cos(Math.toRadians(lat));
			if (Math.abs(rc[2] - 1500) > 50)
				tAlt = Math.max(0, tAlt + (rc[2] - 1500) / 400.0 * 2.5 * dt);
			yaw += (rc[3] - 1500) / 200.0 * 45 * dt;
			roll = (rc[0] - 1500) / 400.0 * 20;
			pitch = (rc[1] - 1500) / 400.0 * 20;
		}
		// Horizontal step at WPNAV_SPEED (cm/s), heading along the way.
		double n = (tLat - lat) * M_PER_DEG, e = (tLng - lng) * M_PER_DEG * Math.cos(Math.toRadians(lat));
		double d = Math.sqrt(n * n + e * e), v = params.get("WPNAV_SPEED") / 100 * dt;
		double f = d > v ? v / d : 1;
		lat += (tLat - lat) * f;
		lng += (tLng - lng) * f;
		speed = dt > 0 ? d * f / dt : 0;
		if (d > 1 && mode != ac2modes.LOITER)
			yawTarget = Math.toDegrees(Math.atan2(e, n));
		double a = Math.max(Math.min(tAlt - alt, 2.5 * dt), -1.5 * dt);
		alt += a;
		climb = dt > 0 ? a / dt : 0;
		if (!Double.isNaN(yawTarget)) {
			double turn = ((yawTarget - yaw) % 360 + 540) % 360 - 180;
			yaw += Math.max(Math.min(turn, 90 * dt), -90 * dt);
		}
		yaw = (yaw % 360 + 540) % 360 - 180;
		// On the ground after LAND (or RTL down to 0) the motors stop.
		if (alt <= 0 && tAlt <= 0 && (mode == ac2modes.LAND || mode == ac2modes.RTL))
			armed = false;
		// The voltage falls 0.002 V a second, so from 11.8 V it passes FS_BATT_VOLTAGE's 10.5
		// after 650 s (1.3 / 0.002). Even then no battery failsafe acts, as ArduCopter's would.
		volts -= 0.002 * dt;
	}

	private void sendStream(int id, long now) {
		int boot = (int) (now - bootTime);
		boolean flying = armed && (alt > 0.05 || tAlt > 0.05);
		if (id == MAVLink.MAV_DATA_STREAM.RAW_SENSORS.getValue()) {
			send(rawImu(now));
			msg_sensor_offsets o = new msg_sensor_offsets();
			// COMPASS_DEC goes out as stored; COMPASS_AUTODEC never makes it follow the position
			// as it does in ArduPilot.
			o.mag_declination = params.get("COMPASS_DEC");
			o.mag_ofs_x = (short) (float) params.get("COMPASS_OFS_X");
			o.mag_ofs_y = (short) (float) params.get("COMPASS_OFS_Y");
			o.mag_ofs_z = (short) (float) params.get("COMPASS_OFS_Z");
			send(o);
		} else if (id == MAVLink.MAV_DATA_STREAM.EXTENDED_STATUS.getValue()) {
			// Only the voltage is filled; current, remaining charge and sensor health go out as
			// zero, unlike a real autopilot.
			msg_sys_status s = new msg_sys_status();
			s.voltage_battery = (short) (volts * 1000);
			send(s);
			msg_gps_raw_int g = new msg_gps_raw_int();
			g.time_usec = boot * 1000L;
			g.lat = (int) Math.round(lat * 1E7);
			g.lon = (int) Math.round(lng * 1E7);
			g.alt = (int) ((alt + 20) * 1000);
			g.eph = 120;
			g.epv = 200;
			g.vel = (short) (speed * 100);
			g.cog = (short) ((yaw + 360) % 360 * 100);
			g.fix_type = 3;
			g.satellites_visible = 10;
			send(g);
		} else if (id == MAVLink.MAV_DATA_STREAM.RC_CHANNELS.getValue()) {
			msg_rc_channels_raw r = new msg_rc_channels_raw();
			r.time_boot_ms = boot;
			r.chan1_raw = rc[0];
			r.chan2_raw = rc[1];
			r.chan3_raw = rc[2];
			r.chan4_raw = rc[3];
			r.chan5_raw = rc[4];
			r.chan6_raw = rc[5];
			r.chan7_raw = rc[6];
			r.chan8_raw = rc[7];
			send(r);
		} else if (id == MAVLink.MAV_DATA_STREAM.EXTRA1.getValue()) {
			msg_attitude t = new msg_attitude();
			t.time_boot_ms = boot;
			t.roll = (float) roll;
			t.pitch = (float) pitch;
			t.yaw = (float) yaw;
			send(t);
		} else {
			msg_vfr_hud h = new msg_vfr_hud();
			h.airspeed = h.groundspeed = (float) speed;
			h.alt = (float) alt;
			h.climb = (float) climb;
			h.heading = (short) ((yaw + 360) % 360);
			// This is a fixed 45 while flying, whereas ArduCopter reports the throttle it actually
			// outputs.
			h.throttle = (short) (flying ? 45 : 0);
			send(h);
		}
	}

	// Level for one whole turn, then nose down for one, and again; the magnetometer reads the field
	// less MAG_OFS plus the offsets set now.
	private msg_raw_imu rawImu(long now) {
		double t = (now - rawStart) / 1000.0 % (2 * TURN);
		boolean level = t < TURN;
		double a = 2 * Math.PI * (t % TURN) / TURN + Math.PI / 4;
		double h1 = FIELD_H * Math.cos(a), h2 = FIELD_H * Math.sin(a);
		msg_raw_imu r = new msg_raw_imu();
		r.time_usec = (now - bootTime) * 1000L;
		r.xacc = (short) (level ? 0 : -1000);
		r.zacc = (short) (level ? -1000 : 0);
		r.xmag = (short) Math.round((level ? h1 : FIELD_V) - MAG_OFS_X + params.get("COMPASS_OFS_X"));
		r.ymag = (short) Math.round((level ? -h2 : h1) - MAG_OFS_Y + params.get("COMPASS_OFS_Y"));
		r.zmag = (short) Math.round((level ? FIELD_V : h2) - MAG_OFS_Z + params.get("COMPASS_OFS_Z"));
		return r;
	}

	private msg_param_value paramValue(String name) {
		msg_param_value v = new msg_param_value();
		v.param_id = MAVLink.paramId(name);
		v.param_value = params.get(name);
		v.param_count = (short) params.size();
		v.param_index = (short) new ArrayList<String>(params.keySet()).indexOf(name);
		return v;
	}

	private msg_heartbeat heartbeat() {
		msg_heartbeat h = new msg_heartbeat();
		h.type = MAVLink.MAV_TYPE.QUADROTOR;
		h.autopilot = MAVLink.MAV_AUTOPILOT.ARDUPILOTMEGA;
		h.base_mode = MAVLink.MODE_FLAG_CUSTOM_MODE | (armed ? MAVLink.MODE_FLAG_SAFETY_ARMED : 0);
		h.custom_mode = mode.getValue();
		h.system_status = armed ? 4 : 3;
		return h;
	}

	private msg_mission_item item(int seq, MAVLink.MAV_CMD command, float alt) {
		msg_mission_item i = new msg_mission_item();
		i.seq = (short) seq;
		i.command = (short) command.getValue();
		i.x = (float) HOME_LAT;
		i.y = (float) HOME_LNG;
		i.z = alt;
		i.frame = MAVLink.MAV_FRAME.GLOBAL_RELATIVE_ALT.getValue();
		return i;
	}
}
