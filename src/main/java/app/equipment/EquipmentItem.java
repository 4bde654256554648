/*
 * Holds a weapon, which Item.create makes for type code 1, and fills it either from the wire or
 * from another instance. readFrom lets Item read the shared fields first, then reads this class's
 * fields in a fixed order, then an optional set block, and finally hands the finished object to
 * SetBonusAttackClientRules.applyWeapon. copyFrom backs Item.split, which makes a new
 * EquipmentItem through create and then copies every field into it.
 */
package app.equipment;

import app.BaseStep;
import app.util.PacketBuffer;
import game.equipment.SetBonusAttackClientRules;

/**
 * The weapon, item type 1. Its set arrays have 4 entries, matching the 4 type/value pairs read
 * from the wire.
 */
public final class EquipmentItem extends Item {

	/** 0 for a weapon; skills that need a tool compare it with their own. */
	public int toolType;
	public int minAttack;
	public int maxAttack;
	public int minAttackBonus;
	public int maxAttackBonus;
	public int minDefense;
	public int maxDefense;
	public int minDefenseBonus;
	public int maxDefenseBonus;
	public int strengthRatio;
	public int agilityRatio;
	public int intellectRatio;
	public int luckRatio;
	public int skillStrengthRatio;
	public int skillAgilityRatio;
	public int skillIntellectRatio;
	public int skillLuckRatio;
	public int hit;
	/** Required level; it also picks the set bonus stage. */
	public int level;
	public int attackTime;
	public int attackDelay;
	public int doubleDamageRate;
	public int range;
	public int durationLeft;

	public int setId;
	public int setBonusTypes[];
	public int setBonusValues[];

	public EquipmentItem() {
		super();
		setBonusTypes = new int[4];
		setBonusValues = new int[4];
		// Matches the code Item.create maps to this class, so split's create(kind) makes the same
		// class.
		kind = 1;
	}

	@Override
	public final void copyFrom(BaseStep base) {
		super.copyFrom(base);
		EquipmentItem e = (EquipmentItem) base;
		toolType = e.toolType;
		minAttack = e.minAttack;
		maxAttack = e.maxAttack;
		minAttackBonus = e.minAttackBonus;
		maxAttackBonus = e.maxAttackBonus;
		minDefense = e.minDefense;
		maxDefense = e.maxDefense;
		minDefenseBonus = e.minDefenseBonus;
		maxDefenseBonus = e.maxDefenseBonus;
		strengthRatio = e.strengthRatio;
		agilityRatio = e.agilityRatio;
		intellectRatio = e.intellectRatio;
		luckRatio = e.luckRatio;
		skillStrengthRatio = e.skillStrengthRatio;
		skillAgilityRatio = e.skillAgilityRatio;
		skillIntellectRatio = e.skillIntellectRatio;
		skillLuckRatio = e.skillLuckRatio;
		hit = e.hit;
		level = e.level;
		attackTime = e.attackTime;
		attackDelay = e.attackDelay;
		doubleDamageRate = e.doubleDamageRate;
		range = e.range;
		durationLeft = e.durationLeft;
		setId = e.setId;
		// Copies element by element into this object's own arrays, so a split stack does not share
		// its set arrays with the original. Both sides have 4 entries from the constructor.
		System.arraycopy(e.setBonusTypes, 0, setBonusTypes, 0, setBonusTypes.length);
		System.arraycopy(e.setBonusValues, 0, setBonusValues, 0, setBonusValues.length);
	}

	@Override
	public final void readFrom(PacketBuffer in) {
		// Read order is the wire order: BaseStep id and name, then the Item fields, then this
		// class's fields.
		super.readFrom(in);
		toolType = in.readInt();
		minAttack = in.readInt();
		maxAttack = in.readInt();
		minAttackBonus = in.readInt();
		maxAttackBonus = in.readInt();
		minDefense = in.readInt();
		maxDefense = in.readInt();
		minDefenseBonus = in.readInt();
		maxDefenseBonus = in.readInt();
		// The eight ratio fields are one byte each, unlike the int attack and defense ranges
		// above.
		strengthRatio = in.readByte();
		agilityRatio = in.readByte();
		intellectRatio = in.readByte();
		luckRatio = in.readByte();
		skillStrengthRatio = in.readByte();
		skillAgilityRatio = in.readByte();
		skillIntellectRatio = in.readByte();
		skillLuckRatio = in.readByte();
		hit = in.readInt();
		level = in.readInt();
		// The wire carries tens of milliseconds: a byte of 15 gives 150 ms for attackTime, and
		// attackDelay is read the same way.
		attackTime = in.readByte() * 10;
		attackDelay = in.readByte() * 10;
		doubleDamageRate = in.readByte();
		range = in.readByte();
		durationLeft = in.readByte();
		// Set data is present only when the flag is set.
		if (in.readBoolean()) {
			// With the flag clear, setId and both arrays keep their earlier values, which are
			// zeros on a freshly created item.
			setId = in.readInt();
			// Each of the 4 entries is read as a short type followed by an int value, with the two
			// kinds interleaved.
			for (int i = 0; i < setBonusTypes.length; i++) {
				setBonusTypes[i] = in.readShort();
				setBonusValues[i] = in.readInt();
			}
		}
		// Runs last so that it sees the fully read set.
		SetBonusAttackClientRules.applyWeapon(this);
	}
}
