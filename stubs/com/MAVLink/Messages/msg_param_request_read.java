/* Stand-in for the MAVLink library's PARAM_REQUEST_READ message (id 20). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_param_request_read extends IMAVLinkMessage {
	/**
	 * Starts at -1, reading by name; library fields start at zero.
	 */
	public short param_index = -1;
	public int target_system = 1, target_component = 1;
	public byte[] param_id = new byte[16];

	public msg_param_request_read() {
		super(20, 20, 214);
	}

	void pack(ByteBuffer b) {
		b.putShort(param_index).put((byte) target_system).put((byte) target_component).put(param_id);
	}

	void unpack(ByteBuffer b) {
		param_index = b.getShort();
		target_system = b.get() & 255;
		target_component = b.get() & 255;
		b.get(param_id);
	}
}
