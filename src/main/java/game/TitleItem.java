/*
 * A title item whose constructor fixes its kind and quality, and which carries a look, level, turn
 * and race requirements, and combat bonuses. readFrom decodes these after the base item fields,
 * and copyFrom copies every one from another title.
 */
package game;

import app.BaseStep;
import app.equipment.Item;
import app.util.PacketBuffer;

/**
 * 原生称号物品对象，物品种类kind=12、品质quality=5。
 * 读包时stepTime按协议值乘以10保存。
 */
public final class TitleItem extends Item {
    public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 =
            "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
    public int titleLook, requiredLevel, requiredTurn, strength, dexterity, wisdom;
    public int minPhysicalDamage, maxPhysicalDamage, minMagicDamage, maxMagicDamage;
    public int physicalDefense, magicDefense, lifeRaised, manaRaised;
    public int hittingAbility, evadingAbility, stepTime;
    public int doubleDamageRate;
    /**
     * Stays -1 until a packet or a copy sets the race requirement.
     */
    public int requiredRace = -1;

    public TitleItem() {
        this.kind = 12;
        this.quality = 5;
    }

    @Override
    public void copyFrom(BaseStep source) {
        super.copyFrom(source);
        // The cast needs source to be a TitleItem. Any other type throws ClassCastException after
        // the base fields have already been copied.
        TitleItem other = (TitleItem) source;
        this.titleLook = other.titleLook;
        this.requiredLevel = other.requiredLevel;
        this.requiredTurn = other.requiredTurn;
        this.requiredRace = other.requiredRace;
        this.strength = other.strength;
        this.dexterity = other.dexterity;
        this.wisdom = other.wisdom;
        this.minPhysicalDamage = other.minPhysicalDamage;
        this.maxPhysicalDamage = other.maxPhysicalDamage;
        this.minMagicDamage = other.minMagicDamage;
        this.maxMagicDamage = other.maxMagicDamage;
        this.physicalDefense = other.physicalDefense;
        this.magicDefense = other.magicDefense;
        this.lifeRaised = other.lifeRaised;
        this.manaRaised = other.manaRaised;
        this.hittingAbility = other.hittingAbility;
        this.evadingAbility = other.evadingAbility;
        this.stepTime = other.stepTime;
        this.doubleDamageRate = other.doubleDamageRate;
    }

    @Override
    public void readFrom(PacketBuffer p) {
        // Reads must follow the wire order exactly: base fields, three 16-bit values, a race byte,
        // thirteen ints of stats, a step byte and a final int. Moving any read shifts every later
        // field.
        super.readFrom(p);
        this.titleLook = p.readShort();
        this.requiredLevel = p.readUnsignedShort();
        this.requiredTurn = p.readShort();
        this.requiredRace = p.readByte();
        this.strength = p.readInt();
        this.dexterity = p.readInt();
        this.wisdom = p.readInt();
        this.minPhysicalDamage = p.readInt();
        this.maxPhysicalDamage = p.readInt();
        this.minMagicDamage = p.readInt();
        this.maxMagicDamage = p.readInt();
        this.physicalDefense = p.readInt();
        this.magicDefense = p.readInt();
        this.lifeRaised = p.readInt();
        this.manaRaised = p.readInt();
        this.hittingAbility = p.readInt();
        this.evadingAbility = p.readInt();
        // The wire byte counts tens, so a byte of 5 is stored as stepTime 50.
        this.stepTime = p.readByte() * 10;
        this.doubleDamageRate = p.readInt();
    }
}
