/* Stand-in for the MAVLink library's SYS_STATUS message (id 1). voltage_battery is in mV. */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_sys_status extends IMAVLinkMessage {
	public int onboard_control_sensors_present, onboard_control_sensors_enabled,
			onboard_control_sensors_health;
	/**
	 * current_battery and battery_remaining start at -1, MAVLink's not-measured value; library
	 * fields start at zero.
	 */
	public short load, voltage_battery, current_battery = -1, drop_rate_comm, errors_comm;
	public short errors_count1, errors_count2, errors_count3, errors_count4;
	public byte battery_remaining = -1;

	public msg_sys_status() {
		super(1, 31, 124);
	}

	void pack(ByteBuffer b) {
		b.putInt(onboard_control_sensors_present).putInt(onboard_control_sensors_enabled)
				.putInt(onboard_control_sensors_health).putShort(load).putShort(voltage_battery)
				.putShort(current_battery).putShort(drop_rate_comm).putShort(errors_comm)
				.putShort(errors_count1).putShort(errors_count2).putShort(errors_count3)
				.putShort(errors_count4).put(battery_remaining);
	}

	void unpack(ByteBuffer b) {
		onboard_control_sensors_present = b.getInt();
		onboard_control_sensors_enabled = b.getInt();
		onboard_control_sensors_health = b.getInt();
		load = b.getShort();
		voltage_battery = b.getShort();
		current_battery = b.getShort();
		drop_rate_comm = b.getShort();
		errors_comm = b.getShort();
		errors_count1 = b.getShort();
		errors_count2 = b.getShort();
		errors_count3 = b.getShort();
		errors_count4 = b.getShort();
		battery_remaining = b.get();
	}
}
