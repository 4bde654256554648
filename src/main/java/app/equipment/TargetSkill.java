package app.equipment;

import app.BaseStep;
import app.util.PacketBuffer;

/** A skill of kind 2, aimed at a cell (target type 0) or at a cell or unit (2). */
public final class TargetSkill extends Skill {
	public int targetType;

	@Override
	public final void copyFrom(BaseStep base) {
		super.copyFrom(base);
		targetType = ((TargetSkill) base).targetType;
	}

	@Override
	public final void readFrom(PacketBuffer in) {
		super.readFrom(in);
		// Read after every Skill field, so it is the last byte of a kind 2 skill.
		targetType = in.readByte();
	}
}
