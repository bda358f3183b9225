/* Stand-in for the MAVLink library's RC_CHANNELS_RAW message (id 35). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_rc_channels_raw extends IMAVLinkMessage {
	public int time_boot_ms;
	public short chan1_raw, chan2_raw, chan3_raw, chan4_raw, chan5_raw, chan6_raw, chan7_raw,
			chan8_raw;
	/**
	 * rssi starts at 255, MAVLink's unknown value; the library's field starts at zero.
	 */
	public int port, rssi = 255;

	public msg_rc_channels_raw() {
		super(35, 22, 244);
	}

	void pack(ByteBuffer b) {
		b.putInt(time_boot_ms).putShort(chan1_raw).putShort(chan2_raw).putShort(chan3_raw)
				.putShort(chan4_raw).putShort(chan5_raw).putShort(chan6_raw).putShort(chan7_raw)
				.putShort(chan8_raw).put((byte) port).put((byte) rssi);
	}

	void unpack(ByteBuffer b) {
		time_boot_ms = b.getInt();
		chan1_raw = b.getShort();
		chan2_raw = b.getShort();
		chan3_raw = b.getShort();
		chan4_raw = b.getShort();
		chan5_raw = b.getShort();
		chan6_raw = b.getShort();
		chan7_raw = b.getShort();
		chan8_raw = b.getShort();
		port = b.get() & 255;
		rssi = b.get() & 255;
	}
}
