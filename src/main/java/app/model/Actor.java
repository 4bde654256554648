package app.model;

import app.BaseStep;
import app.util.PacketBuffer;

/** A scene unit with life: the base of players, monsters and guild signs. */
public class Actor extends Step {
	public int hp, maxHp;
	public int level;
	public int facing;

	@Override
	public void copyFrom(BaseStep base) {
		// The Step fields come first, the same order readFrom uses.
		super.copyFrom(base);
		Actor actor = (Actor) base;
		hp = actor.hp;
		maxHp = actor.maxHp;
		level = actor.level;
		facing = actor.facing;
	}

	/**
	 * After the Step fields: i32 hp, i32 max hp, i16 level, u8 facing (message 259; this
	 * project's layout, the client's code does not show the server's).
	 */
	@Override
	public void readFrom(PacketBuffer buffer) {
		super.readFrom(buffer);
		hp = buffer.readInt();
		maxHp = buffer.readInt();
		// level is a signed i16, and facing is unsigned, 0 to 255.
		level = buffer.readShort();
		facing = buffer.readUnsignedByte();
	}
}
