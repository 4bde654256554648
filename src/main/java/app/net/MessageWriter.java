/*
 * Frames an AppMessage into a PacketBuffer as a 16-bit length, a 16-bit type, then the payload; a
 * null holder is written as AppMessage.EMPTY.
 */
package app.net;

import app.net2.ValueHolder;
import app.util.PacketBuffer;

public final class MessageWriter {

	public MessageWriter() {
	}

	public final void write(ValueHolder holder, PacketBuffer packetbuffer) {
		AppMessage appmessage = (AppMessage)holder;
		if(appmessage == null) {
			appmessage = AppMessage.EMPTY;
		}

		int type = appmessage.getType();
		PacketBuffer box = appmessage.getBuffer();
		int length = box != null ? box.length() : 0;

        // Length then type as 16-bit values, the framing that receive reads.
        packetbuffer.writeShort(length);
        packetbuffer.writeShort(type);

        if(box != null) {
	        // The payload buffer's position is saved and restored so writing leaves the message's
	        // buffer where it was.
	        int pos = box.position();
	        packetbuffer.writeBuffer(box, length);
	        box.setPosition(pos);
        }
	}
}
