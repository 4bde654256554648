/*
 * Pairs an int type with a PacketBuffer payload kept in the ValueHolder value, which getBuffer
 * casts back. EMPTY is built once in the static block with type 0 and new PacketBuffer(0).
 * toString shows the type in hex with length and capacity, or buffer=null.
 */
package app.net;

import app.net2.ValueHolder;
import app.util.PacketBuffer;

public final class AppMessage extends ValueHolder {

	public AppMessage(int type, PacketBuffer buffer) {
		this(type, buffer, null);
	}

	/**
	 * The third argument is ignored; super receives the buffer and null.
	 */
	private AppMessage(int type, PacketBuffer buffer, Object unused) {
		super(buffer, null);
		this.type = type;
	}

	public final int getType() {
		return type;
	}

	public final PacketBuffer getBuffer() {
		return (PacketBuffer)super.getValue();
	}

	public final String toString() {
		PacketBuffer packetbuffer = getBuffer();

		if(packetbuffer == null) {
			return (new StringBuilder()).append("AppMessage[type=").append(Integer.toHexString(type)).append(";buffer=null]").toString();
		} else {
			return (new StringBuilder()).append("AppMessage[type=").append(Integer.toHexString(type)).append(";length=").append(getBuffer().length()).append(";capacity=").append(getBuffer().capacity()).append("]").toString();
		}
	}

	public static final AppMessage EMPTY;

	private int type;

	public static final int version() {
		return 20081203;
	}

	static {
		EMPTY = new AppMessage(0, new PacketBuffer(0), null);
	}
}
