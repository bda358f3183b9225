/* Stand-in for the MAVLink library's MISSION_REQUEST message (id 40). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_mission_request extends IMAVLinkMessage {
	public short seq;
	public int target_system = 1, target_component = 1;

	public msg_mission_request() {
		super(40, 4, 230);
	}

	void pack(ByteBuffer b) {
		b.putShort(seq).put((byte) target_system).put((byte) target_component);
	}

	void unpack(ByteBuffer b) {
		seq = b.getShort();
		target_system = b.get() & 255;
		target_component = b.get() & 255;
	}
}
