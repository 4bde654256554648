package app.model;

import app.BaseStep;
import app.util.PacketBuffer;

/** An item lying on the ground (step kind 4). */
public class GroundItem extends Step {
	public int quality;
	/** The id of the player it is reserved for, 0 when anyone may take it. */
	public int ownerId;
	/** The item's type code (Item.create), which decides its loot beam (GroundLootBeam.record). */
	public int goodsType;

	public GroundItem() {
		kind = 4;
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		// The source must be a GroundItem, or the cast throws a ClassCastException.
		GroundItem other = (GroundItem) base;
		quality = other.quality;
		ownerId = other.ownerId;
		goodsType = other.goodsType;
	}

	/** After the Step fields: u8 quality, i32 owner id (0 = anyone), u8 type code. */
	@Override
	public void readFrom(PacketBuffer buffer) {
		// The Step fields come first in the stream, so this call must stay ahead of the reads
		// below.
		super.readFrom(buffer);
		quality = buffer.readUnsignedByte();
		ownerId = buffer.readInt();
		// Read unsigned, so the type code is 0 to 255.
		goodsType = buffer.readUnsignedByte();
	}
}
