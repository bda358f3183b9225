/* Stand-in for the MAVLink library's RAW_IMU message (id 27). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_raw_imu extends IMAVLinkMessage {
	public long time_usec;
	public short xacc, yacc, zacc, xgyro, ygyro, zgyro, xmag, ymag, zmag;

	public msg_raw_imu() {
		super(27, 26, 144);
	}

	void pack(ByteBuffer b) {
		b.putLong(time_usec).putShort(xacc).putShort(yacc).putShort(zacc).putShort(xgyro)
				.putShort(ygyro).putShort(zgyro).putShort(xmag).putShort(ymag).putShort(zmag);
	}

	void unpack(ByteBuffer b) {
		time_usec = b.getLong();
		xacc = b.getShort();
		yacc = b.getShort();
		zacc = b.getShort();
		xgyro = b.getShort();
		ygyro = b.getShort();
		zgyro = b.getShort();
		xmag = b.getShort();
		ymag = b.getShort();
		zmag = b.getShort();
	}
}
