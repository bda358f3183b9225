/* Stand-in for the MAVLink library's GPS_RAW_INT message (id 24). lat/lon in degrees * 1E7. */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_gps_raw_int extends IMAVLinkMessage {
	public long time_usec;
	public int lat, lon, alt;
	public short eph, epv, vel, cog;
	public int fix_type, satellites_visible;

	public msg_gps_raw_int() {
		super(24, 30, 24);
	}

	void pack(ByteBuffer b) {
		b.putLong(time_usec).putInt(lat).putInt(lon).putInt(alt).putShort(eph).putShort(epv)
				.putShort(vel).putShort(cog).put((byte) fix_type).put((byte) satellites_visible);
	}

	void unpack(ByteBuffer b) {
		time_usec = b.getLong();
		lat = b.getInt();
		lon = b.getInt();
		alt = b.getInt();
		eph = b.getShort();
		epv = b.getShort();
		vel = b.getShort();
		cog = b.getShort();
		fix_type = b.get() & 255;
		satellites_visible = b.get() & 255;
	}
}
