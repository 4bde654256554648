package app.model;

import app.BaseStep;
import app.util.PacketBuffer;

/** A gatherable resource (step kind 7). */
public class Actor2 extends Step {
	/** The tool it needs: the weapon's toolType must match. */
	public int toolType;
	public int spriteIndex;
	/** Always drawn; other resources only once the scene makes them visible (for GMs). */
	public boolean isLocal;

	public Actor2() {
		// Fixed here, since the kind is not among the fields readFrom reads.
		kind = 7;
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		Actor2 other = (Actor2) base;
		toolType = other.toolType;
		spriteIndex = other.spriteIndex;
		isLocal = other.isLocal;
	}

	/**
	 * After the Step fields: i32 tool type, u8 sprite index (0 to 99, image/resource/<n>.img),
	 * bool isLocal. This project's layout; the client's code shows only the field ranges.
	 */
	@Override
	public void readFrom(PacketBuffer buffer) {
		super.readFrom(buffer);
		// Compared with the weapon's toolType, which is 0 for a weapon.
		toolType = buffer.readInt();
		// Unsigned, 0 to 255.
		spriteIndex = buffer.readUnsignedByte();
		isLocal = buffer.readBoolean();
	}
}
