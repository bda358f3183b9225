/* Stand-in for the MAVLink library's MISSION_COUNT message (id 44). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_mission_count extends IMAVLinkMessage {
	public short count;
	public int target_system = 1, target_component = 1;

	public msg_mission_count() {
		super(44, 4, 221);
	}

	void pack(ByteBuffer b) {
		b.putShort(count).put((byte) target_system).put((byte) target_component);
	}

	void unpack(ByteBuffer b) {
		count = b.getShort();
		target_system = b.get() & 255;
		target_component = b.get() & 255;
	}
}
