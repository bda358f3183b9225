/*
 * Stand-in for the MAVLink library's ATTITUDE message (id 30). roll, pitch and yaw are held in
 * degrees, as every caller reads them; the wire carries radians.
 */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_attitude extends IMAVLinkMessage {
	public int time_boot_ms;
	public float roll, pitch, yaw, rollspeed, pitchspeed, yawspeed;

	public msg_attitude() {
		super(30, 28, 39);
	}

	void pack(ByteBuffer b) {
		b.putInt(time_boot_ms).putFloat((float) (roll / MAVLink.rad2deg))
				.putFloat((float) (pitch / MAVLink.rad2deg)).putFloat((float) (yaw / MAVLink.rad2deg))
				.putFloat(rollspeed).putFloat(pitchspeed).putFloat(yawspeed);
	}

	void unpack(ByteBuffer b) {
		time_boot_ms = b.getInt();
		roll = (float) (b.getFloat() * MAVLink.rad2deg);
		pitch = (float) (b.getFloat() * MAVLink.rad2deg);
		yaw = (float) (b.getFloat() * MAVLink.rad2deg);
		rollspeed = b.getFloat();
		pitchspeed = b.getFloat();
		yawspeed = b.getFloat();
	}
}
