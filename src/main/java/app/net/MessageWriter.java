package app.net;

import app.net2.ValueHolder;
import app.util.PacketBuffer;

public final class MessageWriter {

	public MessageWriter() {
	}

	public final void write(ValueHolder holder, PacketBuffer packetbuffer) {
		AppMessage appmessage = (AppMessage)holder;
		// A null message is written as EMPTY: length 0, type 0.
		if(appmessage == null) {
			appmessage = AppMessage.EMPTY;
		}

		int type = appmessage.getType();
		PacketBuffer box = appmessage.getBuffer();
		int length = box != null ? box.length() : 0;

        // Writes length then type as ints, while receive reads two 16-bit values in that order.
        packetbuffer.writeInt(length);
        packetbuffer.writeInt(type);

        if(box != null) {
	        int pos = box.position();
	        packetbuffer.writeBuffer(box, length);
	        // Restoring the position lets the same message be written again.
	        box.setPosition(pos);
        }
	}
}
