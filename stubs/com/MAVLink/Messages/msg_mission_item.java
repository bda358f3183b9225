/*
 * Stand-in for the MAVLink library's MISSION_ITEM message (id 39). x/y are latitude/longitude,
 * z the altitude; current 2 marks a guided-mode target.
 */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_mission_item extends IMAVLinkMessage {
	public float param1, param2, param3, param4, x, y, z;
	public short seq, command;
	/**
	 * Target ids and autocontinue start at 1 here; the library's generated fields start at zero.
	 */
	public int target_system = 1, target_component = 1, frame, current, autocontinue = 1;

	public msg_mission_item() {
		super(39, 37, 254);
	}

	void pack(ByteBuffer b) {
		b.putFloat(param1).putFloat(param2).putFloat(param3).putFloat(param4).putFloat(x).putFloat(y)
				.putFloat(z).putShort(seq).putShort(command).put((byte) target_system)
				.put((byte) target_component).put((byte) frame).put((byte) current)
				.put((byte) autocontinue);
	}

	void unpack(ByteBuffer b) {
		param1 = b.getFloat();
		param2 = b.getFloat();
		param3 = b.getFloat();
		param4 = b.getFloat();
		x = b.getFloat();
		y = b.getFloat();
		z = b.getFloat();
		seq = b.getShort();
		command = b.getShort();
		target_system = b.get() & 255;
		target_component = b.get() & 255;
		frame = b.get() & 255;
		current = b.get() & 255;
		autocontinue = b.get() & 255;
	}
}
