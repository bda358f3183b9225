/* Stand-in for the MAVLink library's REQUEST_DATA_STREAM message (id 66). Rate in Hz. */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_request_data_stream extends IMAVLinkMessage {
	public short req_message_rate;
	public int target_system = 1, target_component = 1, req_stream_id, start_stop;

	public msg_request_data_stream() {
		super(66, 6, 148);
	}

	void pack(ByteBuffer b) {
		b.putShort(req_message_rate).put((byte) target_system).put((byte) target_component)
				.put((byte) req_stream_id).put((byte) start_stop);
	}

	void unpack(ByteBuffer b) {
		req_message_rate = b.getShort();
		target_system = b.get() & 255;
		target_component = b.get() & 255;
		req_stream_id = b.get() & 255;
		start_stop = b.get() & 255;
	}
}
