/* Stand-in for the MAVLink library's SET_MODE message (id 11). custom_mode is the copter's mode. */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_set_mode extends IMAVLinkMessage {
	public int custom_mode, target_system = 1, base_mode = MAVLink.MODE_FLAG_CUSTOM_MODE;

	public msg_set_mode() {
		super(11, 6, 89);
	}

	void pack(ByteBuffer b) {
		b.putInt(custom_mode).put((byte) target_system).put((byte) base_mode);
	}

	void unpack(ByteBuffer b) {
		custom_mode = b.getInt();
		target_system = b.get() & 255;
		base_mode = b.get() & 255;
	}
}
