package app.model;

import app.BaseStep;
import app.util.PacketBuffer;

/** A guild sign; its id is the guild id plus 50000000 (step kind 6). */
public class Npc extends Actor {
	public int colorIndex, frame;

	public Npc() {
		kind = 6;
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		// The source must be an Npc, or the cast throws a ClassCastException.
		Npc other = (Npc) base;
		colorIndex = other.colorIndex;
		frame = other.frame;
	}

	/**
	 * After the Actor fields: u8 name colour index (MailCategories.colors), u8 frame of the sign
	 * strip. This project's layout; the client's code shows only the field ranges.
	 */
	@Override
	public void readFrom(PacketBuffer buffer) {
		// The Actor fields come first, so this call must stay ahead of the two reads below.
		super.readFrom(buffer);
		colorIndex = buffer.readUnsignedByte();
		frame = buffer.readUnsignedByte();
	}
}
