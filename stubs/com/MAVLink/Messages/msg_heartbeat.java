/* Stand-in for the MAVLink library's HEARTBEAT message (id 0). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_heartbeat extends IMAVLinkMessage {
	public int custom_mode;
	public MAVLink.MAV_TYPE type;
	public MAVLink.MAV_AUTOPILOT autopilot;
	public int base_mode, system_status, mavlink_version = 3;

	public msg_heartbeat() {
		super(0, 9, 50);
	}

	void pack(ByteBuffer b) {
		b.putInt(custom_mode).put((byte) type.getValue()).put((byte) autopilot.getValue())
				.put((byte) base_mode).put((byte) system_status).put((byte) mavlink_version);
	}

	void unpack(ByteBuffer b) {
		custom_mode = b.getInt();
		int t = b.get() & 255, a = b.get() & 255;
		// Numbers missing from these enums leave type or autopilot unchanged, null on a fresh
		// message.
		for (MAVLink.MAV_TYPE v : MAVLink.MAV_TYPE.values())
			if (v.getValue() == t)
				type = v;
		for (MAVLink.MAV_AUTOPILOT v : MAVLink.MAV_AUTOPILOT.values())
			if (v.getValue() == a)
				autopilot = v;
		base_mode = b.get() & 255;
		system_status = b.get() & 255;
		mavlink_version = b.get() & 255;
	}
}
