/* Stand-in for the MAVLink library's SENSOR_OFFSETS message (id 150, the autopilot's own). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_sensor_offsets extends IMAVLinkMessage {
	public float mag_declination;
	public int raw_press, raw_temp;
	public float gyro_cal_x, gyro_cal_y, gyro_cal_z, accel_cal_x, accel_cal_y, accel_cal_z;
	public short mag_ofs_x, mag_ofs_y, mag_ofs_z;

	public msg_sensor_offsets() {
		super(150, 42, 134);
	}

	void pack(ByteBuffer b) {
		b.putFloat(mag_declination).putInt(raw_press).putInt(raw_temp).putFloat(gyro_cal_x)
				.putFloat(gyro_cal_y).putFloat(gyro_cal_z).putFloat(accel_cal_x).putFloat(accel_cal_y)
				.putFloat(accel_cal_z).putShort(mag_ofs_x).putShort(mag_ofs_y).putShort(mag_ofs_z);
	}

	void unpack(ByteBuffer b) {
		mag_declination = b.getFloat();
		raw_press = b.getInt();
		raw_temp = b.getInt();
		gyro_cal_x = b.getFloat();
		gyro_cal_y = b.getFloat();
		gyro_cal_z = b.getFloat();
		accel_cal_x = b.getFloat();
		accel_cal_y = b.getFloat();
		accel_cal_z = b.getFloat();
		mag_ofs_x = b.getShort();
		mag_ofs_y = b.getShort();
		mag_ofs_z = b.getShort();
	}
}
