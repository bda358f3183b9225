/* Stand-in for the MAVLink library's RC_CHANNELS_OVERRIDE message (id 70). 0 releases a channel. */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_rc_channels_override extends IMAVLinkMessage {
	public short chan1_raw, chan2_raw, chan3_raw, chan4_raw, chan5_raw, chan6_raw, chan7_raw,
			chan8_raw;
	public int target_system = 1, target_component = 1;

	public msg_rc_channels_override() {
		super(70, 18, 124);
	}

	void pack(ByteBuffer b) {
		b.putShort(chan1_raw).putShort(chan2_raw).putShort(chan3_raw).putShort(chan4_raw)
				.putShort(chan5_raw).putShort(chan6_raw).putShort(chan7_raw).putShort(chan8_raw)
				.put((byte) target_system).put((byte) target_component);
	}

	void unpack(ByteBuffer b) {
		chan1_raw = b.getShort();
		chan2_raw = b.getShort();
		chan3_raw = b.getShort();
		chan4_raw = b.getShort();
		chan5_raw = b.getShort();
		chan6_raw = b.getShort();
		chan7_raw = b.getShort();
		chan8_raw = b.getShort();
		target_system = b.get() & 255;
		target_component = b.get() & 255;
	}
}
