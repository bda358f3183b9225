/* Stand-in for the MAVLink library's PARAM_VALUE message (id 22). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_param_value extends IMAVLinkMessage {
	public float param_value;
	public short param_count, param_index;
	public byte[] param_id = new byte[16];
	public int param_type = MAVLink.PARAM_TYPE_REAL32;

	public msg_param_value() {
		super(22, 25, 220);
	}

	void pack(ByteBuffer b) {
		b.putFloat(param_value).putShort(param_count).putShort(param_index).put(param_id)
				.put((byte) param_type);
	}

	void unpack(ByteBuffer b) {
		param_value = b.getFloat();
		param_count = b.getShort();
		param_index = b.getShort();
		b.get(param_id);
		param_type = b.get() & 255;
	}
}
