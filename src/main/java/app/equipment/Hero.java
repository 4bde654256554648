package app.equipment;

import app.BaseStep;
import app.util.PacketBuffer;

/**
 * The prop item, type 5: potions, gems, skill books, treasure maps, eggs and pet tokens. Not the
 * player, which is app.model.Hero.
 */
public final class Hero extends Item {
	/** What the prop is: 19 treasure map, 31/32 potions, 41 egg, 42 pet token, 43 incubator. */
	public int subType;
	/** The prop's value: a map target, a pet token id, a start day or a skill book's experience. */
	public int data;

	public Hero() {
		super();
		// Type 5, the code Item.create maps to this class.
		kind = 5;
	}

	@Override
	public final void copyFrom(BaseStep base) {
		super.copyFrom(base);
		Hero h = (Hero) base;
		subType = h.subType;
		data = h.data;
	}

	@Override
	public final void readFrom(PacketBuffer in) {
		super.readFrom(in);
		// subType is unsigned, 0 to 255. data is a full signed i32.
		subType = in.readUnsignedByte();
		data = in.readInt();
	}
}
