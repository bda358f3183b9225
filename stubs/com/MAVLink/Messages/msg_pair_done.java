/*
 * Stand-in for the Bluetooth bridge's own "pairing done" message (id 201). Framed like MAVLink; its
 * CRC extra is worked out the MAVLink way from "PAIR_DONE uint8_t result".
 */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_pair_done extends IMAVLinkMessage {
	public int result = 1;

	public msg_pair_done() {
		super(201, 1, 48);
	}

	void pack(ByteBuffer b) {
		b.put((byte) result);
	}

	void unpack(ByteBuffer b) {
		result = b.get() & 255;
	}
}
