/*
 * Stand-in for the MAVLink library's message base (com.MAVLink.Messages), which no registry serves:
 * a message knows its id, payload length and CRC extra, and packs its fields in MAVLink v1 wire
 * order (largest types first, little-endian).
 */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public abstract class IMAVLinkMessage {
	public int messageType;
	final int length, crcExtra;

	IMAVLinkMessage(int messageType, int length, int crcExtra) {
		this.messageType = messageType;
		this.length = length;
		this.crcExtra = crcExtra;
	}

	abstract void pack(ByteBuffer b);

	abstract void unpack(ByteBuffer b);
}
