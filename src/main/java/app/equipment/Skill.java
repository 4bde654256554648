package app.equipment;

import app.BaseStep;
import app.util.PacketBuffer;

/**
 * A learnt skill. Kind 1 acts on the current target, kind 2 is a {@link TargetSkill}.
 */
public class Skill extends BaseStep {
	public int kind;
	public int skillId;
	public int targetKind;
	public int castRange;
	public int level;
	public int exp;
	public int expNeeded;
	public int requiredLevel;
	public int manaCost;
	public int selfCoolTime;
	public String description;
	/** When the skill was last used, in ms, and how long it then needs before it is ready. */
	public long lastUse;
	public int period;
	/** Ready from 24 on. */
	public int recastTime;

	public static Skill create(int kind) {
		// Only kind 2 gets a TargetSkill; any other kind is a plain Skill that keeps its kind.
		Skill skill = kind == 2 ? new TargetSkill() : new Skill();
		skill.kind = kind;
		return skill;
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		Skill s = (Skill) base;
		kind = s.kind;
		skillId = s.skillId;
		targetKind = s.targetKind;
		castRange = s.castRange;
		level = s.level;
		exp = s.exp;
		expNeeded = s.expNeeded;
		requiredLevel = s.requiredLevel;
		manaCost = s.manaCost;
		selfCoolTime = s.selfCoolTime;
		description = s.description;
		lastUse = s.lastUse;
		period = s.period;
		recastTime = s.recastTime;
	}

	@Override
	public void readFrom(PacketBuffer in) {
		super.readFrom(in);
		// The wire order differs from the field order: skillId, targetKind and castRange come
		// after the description.
		level = in.readShort();
		exp = in.readInt();
		expNeeded = in.readInt();
		// requiredLevel, targetKind and castRange are signed bytes.
		requiredLevel = in.readByte();
		manaCost = in.readShort();
		selfCoolTime = in.readInt();
		description = in.readString();
		skillId = in.readInt();
		targetKind = in.readByte();
		castRange = in.readByte();
	}
}
