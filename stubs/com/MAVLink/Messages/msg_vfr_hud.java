/* Stand-in for the MAVLink library's VFR_HUD message (id 74). throttle is in percent. */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_vfr_hud extends IMAVLinkMessage {
	public float airspeed, groundspeed, alt, climb;
	public short heading, throttle;

	public msg_vfr_hud() {
		super(74, 20, 20);
	}

	void pack(ByteBuffer b) {
		b.putFloat(airspeed).putFloat(groundspeed).putFloat(alt).putFloat(climb).putShort(heading)
				.putShort(throttle);
	}

	void unpack(ByteBuffer b) {
		airspeed = b.getFloat();
		groundspeed = b.getFloat();
		alt = b.getFloat();
		climb = b.getFloat();
		heading = b.getShort();
		throttle = b.getShort();
	}
}
