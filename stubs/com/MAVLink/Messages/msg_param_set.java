/* Stand-in for the MAVLink library's PARAM_SET message (id 23). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_param_set extends IMAVLinkMessage {
	public float param_value;
	public int target_system = 1, target_component = 1;
	public byte[] param_id = new byte[16];
	public int param_type = MAVLink.PARAM_TYPE_REAL32;

	public msg_param_set() {
		super(23, 23, 168);
	}

	void pack(ByteBuffer b) {
		b.putFloat(param_value).put((byte) target_system).put((byte) target_component).put(param_id)
				.put((byte) param_type);
	}

	void unpack(ByteBuffer b) {
		param_value = b.getFloat();
		target_system = b.get() & 255;
		target_component = b.get() & 255;
		b.get(param_id);
		param_type = b.get() & 255;
	}
}
