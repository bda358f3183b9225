/*
 * Stand-in for the Bluetooth bridge's own radio pairing message (id 200): start 1 starts pairing,
 * 0 stops it. Framed like MAVLink; its CRC extra is worked out the MAVLink way from "PAIR uint8_t start".
 */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_pair extends IMAVLinkMessage {
	public int start;

	public msg_pair() {
		super(200, 1, 240);
	}

	void pack(ByteBuffer b) {
		b.put((byte) start);
	}

	void unpack(ByteBuffer b) {
		start = b.get() & 255;
	}
}
