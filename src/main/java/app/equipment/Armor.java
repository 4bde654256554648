/*
 * Armor item state for one equipment slot: flat defense, resistance and attack numbers, stat
 * bonuses, enhancement counters and an optional four-entry decoration bonus list keyed by
 * decorationId. readFrom fills the fields from a PacketBuffer after the Item part, then passes the
 * finished object to SetBonusAttackClientRules.applyDecoration, while copyFrom duplicates another
 * Armor field by field. PlayerEquipment reads decorationId and the decoration lists to count
 * matching pieces and add set bonuses.
 */
package app.equipment;

import app.BaseStep;
import app.util.PacketBuffer;
import game.equipment.SetBonusAttackClientRules;

public final class Armor extends Item
{
	public int slotType;
	public int defense;
	public int resistance;
	public int minAttack;
	public int maxAttack;
	public int maxDefense;

	public int attackBonus;
	public int rangeBonus;
	public int critBonus;
	public int accuracyBonus;
	public int strengthBonus;
	public int agilityBonus;

	public int setId;

	private int minBonus;
	private int maxBonus;
	private int bonusScale;
	private int bonusCount;
	private int bonusFlags;

	public int enhanceLevel;
	public int enhanceCount;

	public int decorationId;
	/**
	 * decorationTypes[k] pairs with decorationValues[k]; both hold four entries from the
	 * constructor, and PlayerEquipment unlocks entry k once k + 2 matching pieces are usable.
	 */
	public int decorationTypes[];
	public int decorationValues[];

	private int extraA;
	private int extraB;
	private int extraC;
	private int extraD;

    public Armor()
    {
    	super();
        decorationTypes = new int[4];
        decorationValues = new int[4];
        kind = 3;
    }

	public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V1 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V1";
	public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";

	public static final String ANYING_SET_ATTACK_STAGE_MULTIPLIER_V1 = "ANYING_SET_ATTACK_STAGE_MULTIPLIER_V1";

	@Override
	public final void copyFrom(BaseStep base)
    {
		super.copyFrom(base);
        // The cast throws ClassCastException unless base is an Armor.
        Armor armForSelf = (Armor)base;
        slotType = armForSelf.slotType;
        defense = armForSelf.defense;
        resistance = armForSelf.resistance;
        critBonus = armForSelf.critBonus;
        accuracyBonus = armForSelf.accuracyBonus;
        minAttack = armForSelf.minAttack;
        maxAttack = armForSelf.maxAttack;
        maxDefense = armForSelf.maxDefense;
        attackBonus = armForSelf.attackBonus;
        rangeBonus = armForSelf.rangeBonus;
        strengthBonus = armForSelf.strengthBonus;
        agilityBonus = armForSelf.agilityBonus;
        minBonus = armForSelf.minBonus;
        maxBonus = armForSelf.maxBonus;
        bonusScale = armForSelf.bonusScale;
        bonusCount = armForSelf.bonusCount;
        bonusFlags = armForSelf.bonusFlags;
        enhanceCount = armForSelf.enhanceCount;
        enhanceLevel = armForSelf.enhanceLevel;
        extraA = armForSelf.extraA;
        extraB = armForSelf.extraB;
        extraC = armForSelf.extraC;
        extraD = armForSelf.extraD;
        setId = armForSelf.setId;
        decorationId = armForSelf.decorationId;
        // Copies element by element into this object's own four-entry arrays, so the two Armors do
        // not share decoration storage.
        System.arraycopy(armForSelf.decorationTypes, 0, decorationTypes, 0, decorationTypes.length);
        System.arraycopy(armForSelf.decorationValues, 0, decorationValues, 0, decorationValues.length);
    }

    @Override
    public final void readFrom(PacketBuffer in)
    {
    	// Item fields come first on the wire, then the armor fields in exactly this order; the
    	// byte, int and short widths must match the sender.
    	super.readFrom(in);

        slotType = in.readByte();
        defense = in.readInt();
        resistance = in.readInt();
        critBonus = in.readByte();
        accuracyBonus = in.readByte();
        minAttack = in.readInt();
        maxAttack = in.readInt();
        maxDefense = in.readInt();
        attackBonus = in.readInt();
        rangeBonus = in.readByte();
        strengthBonus = in.readInt();
        agilityBonus = in.readInt();
        setId = in.readShort();
        enhanceLevel = in.readShort();
        enhanceCount = in.readShort();
        // The decoration block is present only when this flag is true; otherwise decorationId and
        // the lists keep their values, which are zero for the fresh Armor that readEquipment
        // builds.
        if(in.readBoolean())
        {
            decorationId = in.readInt();
            for(int i = 0; i < decorationTypes.length; i++)
            {
                decorationTypes[i] = in.readShort();
                decorationValues[i] = in.readInt();
            }
        }
        // Runs last so the rule sees every field already read.
        SetBonusAttackClientRules.applyDecoration(this);
    }
}
