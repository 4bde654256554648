/*
 * Weapon item with attack, defense and magic ranges, per-stat ratios and scales used by
 * PlayerEquipment's combat totals, timing and handling numbers, durability and an optional set
 * with four bonus entries. readFrom fills it from a PacketBuffer after the Item part, then passes
 * the finished object to SetBonusAttackClientRules.applyEquipment; copyFrom duplicates another
 * Weapon field by field.
 */
package app.equipment;

import app.BaseStep;
import app.util.PacketBuffer;
import game.equipment.SetBonusAttackClientRules;

public final class Weapon extends Item
{
	public int level;
	public int rarity;

	public int minAttack;
	public int minDefense;
	public int maxAttack;
	public int maxDefense;

	public int attackRatio;
	public int rangeRatio;
	public int critRatio;
	public int accuracyRatio;

	public int strengthScale;
	public int agilityScale;
	public int intellectScale;
	public int luckScale;

	public int minMagic;
	public int maxMagic;
	public int magicScale;

	public int cooldownTenths;	// ×10 from raw value
	public int range;
	public int duration;
	public int speed;
	public int weight;

	public int durability;

	public int setId;
	/**
	 * setBonusTypes[k] and setBonusValues[k] form one entry; PlayerEquipment adds entry k once k +
	 * 2 usable pieces share setId.
	 */
	public int setBonusTypes[];
	public int setBonusValues[];


	private int bonusMin;
	private int bonusMax;
	private int bonusScale;
	private int bonusCount;
	private int enhanceLevel;
	private int enhanceCount;

    public Weapon()
    {
    	super();
        attackRatio = 1;
        rangeRatio = 1;
        critRatio = 1;
        accuracyRatio = 1;
        setBonusTypes = new int[4];
        setBonusValues = new int[4];
        // kind is assigned after super(), so it replaces any value the Item constructor set.
        kind = 2;
    }

	public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V1 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V1";
	public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
	public static final String ANYING_SET_ATTACK_STAGE_MULTIPLIER_V1 = "ANYING_SET_ATTACK_STAGE_MULTIPLIER_V1";

	@Override
	public final void copyFrom(BaseStep base)
    {
    	super.copyFrom(base);
        // The cast throws ClassCastException unless base is a Weapon.
        Weapon wpForSelf = (Weapon)base;
        level = wpForSelf.level;
        rarity = wpForSelf.rarity;
        minAttack = wpForSelf.minAttack;
        maxAttack = wpForSelf.maxAttack;
        minDefense = wpForSelf.minDefense;
        maxDefense = wpForSelf.maxDefense;
        attackRatio = wpForSelf.attackRatio;
        rangeRatio = wpForSelf.rangeRatio;
        critRatio = wpForSelf.critRatio;
        accuracyRatio = wpForSelf.accuracyRatio;
        strengthScale = wpForSelf.strengthScale;
        agilityScale = wpForSelf.agilityScale;
        intellectScale = wpForSelf.intellectScale;
        luckScale = wpForSelf.luckScale;
        minMagic = wpForSelf.minMagic;
        maxMagic = wpForSelf.maxMagic;
        magicScale = wpForSelf.magicScale;
        cooldownTenths = wpForSelf.cooldownTenths;
        range = wpForSelf.range;
        duration = wpForSelf.duration;
        speed = wpForSelf.speed;
        weight = wpForSelf.weight;
        bonusMin = wpForSelf.bonusMin;
        bonusMax = wpForSelf.bonusMax;
        bonusScale = wpForSelf.bonusScale;
        bonusCount = wpForSelf.bonusCount;
        durability = wpForSelf.durability;
        setId = wpForSelf.setId;
        // Copied into this weapon's own four-entry arrays rather than shared.
        System.arraycopy(wpForSelf.setBonusTypes, 0, setBonusTypes, 0, setBonusTypes.length);
        System.arraycopy(wpForSelf.setBonusValues, 0, setBonusValues, 0, setBonusValues.length);
        enhanceLevel = wpForSelf.enhanceLevel;
        enhanceCount = wpForSelf.enhanceCount;
    }

    @Override
    public final void readFrom(PacketBuffer in)
    {
    	super.readFrom(in);
        // Wire order after the Item fields: level and rarity are bytes, the attack and defense
        // values ints, the eight ratios and scales shorts, the magic values ints; any change in
        // order or width shifts every later read.
        level = in.readByte();
        rarity = in.readByte();
        minAttack = in.readInt();
        maxAttack = in.readInt();
        minDefense = in.readInt();
        maxDefense = in.readInt();
        attackRatio = in.readShort();
        rangeRatio = in.readShort();
        critRatio = in.readShort();
        accuracyRatio = in.readShort();
        strengthScale = in.readShort();
        agilityScale = in.readShort();
        intellectScale = in.readShort();
        luckScale = in.readShort();
        minMagic = in.readInt();
        maxMagic = in.readInt();
        magicScale = in.readInt();
        // Example: a raw byte of 3 gives cooldownTenths 30.
        cooldownTenths = in.readByte() * 10;
        range = in.readByte();
        duration = in.readByte();
        // weight is read before speed, unlike the field order, because that is the wire order.
        weight = in.readByte();
        speed = in.readShort();
        durability = in.readShort();
        // Without this flag setId and the set lists keep earlier values; for the new Weapon that
        // readEquipment builds they stay 0, which makes sumWeaponBonus skip it.
        if(in.readBoolean())
        {
            setId = in.readInt();
            for(int i = 0; i < setBonusTypes.length; i++)
            {
                setBonusTypes[i] = in.readShort();
                setBonusValues[i] = in.readInt();
            }

        }
        // Called only after every field is set.
        SetBonusAttackClientRules.applyEquipment(this);
    }

}
