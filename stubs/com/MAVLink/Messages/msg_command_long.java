/* Stand-in for the MAVLink library's COMMAND_LONG message (id 76). */
package com.MAVLink.Messages;

import java.nio.ByteBuffer;

public class msg_command_long extends IMAVLinkMessage {
	public float param1, param2, param3, param4, param5, param6, param7;
	public short command;
	/**
	 * Target ids start at 1 here; the library's generated fields start at zero.
	 */
	public int target_system = 1, target_component = 1, confirmation;

	public msg_command_long() {
		super(76, 33, 152);
	}

	void pack(ByteBuffer b) {
		b.putFloat(param1).putFloat(param2).putFloat(param3).putFloat(param4).putFloat(param5)
				.putFloat(param6).putFloat(param7).putShort(command).put((byte) target_system)
				.put((byte) target_component).put((byte) confirmation);
	}

	void unpack(ByteBuffer b) {
		param1 = b.getFloat();
		param2 = b.getFloat();
		param3 = b.getFloat();
		param4 = b.getFloat();
		param5 = b.getFloat();
		param6 = b.getFloat();
		param7 = b.getFloat();
		command = b.getShort();
		target_system = b.get() & 255;
		target_component = b.get() & 255;
		confirmation = b.get() & 255;
	}
}
