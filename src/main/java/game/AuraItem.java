/*
 * Holds the extra stats of an aura item on top of the base Item fields. readFrom decodes them from
 * a packet in a fixed order and width, and copyFrom copies them field by field from another
 * AuraItem.
 */
package game;

import app.BaseStep;
import app.equipment.Item;
import app.util.PacketBuffer;

public final class AuraItem extends Item {
public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
    /**
     * requiredRace starts at -1, and readFrom later sets it from a signed byte.
     */
    public int auraLook, requiredLevel, requiredTurn,
            requiredRace = -1, strength, dexterity, wisdom,
            minPhysicalDamage, maxPhysicalDamage,
            minMagicDamage, maxMagicDamage,
            physicalDefense, magicDefense,
            lifeRaised, manaRaised, hittingAbility, evadingAbility, stepTime;

    public AuraItem() {
        // Every aura item starts with kind 11 and quality 5.
        kind = 11;
        quality = 5;
    }

    /**
     * The cast throws ClassCastException if the step is not an AuraItem. The base fields are
     * copied first.
     */
    @Override
    public void copyFrom(BaseStep step) {
        super.copyFrom(step);
        AuraItem source = (AuraItem) step;
        auraLook = source.auraLook;
        requiredLevel = source.requiredLevel;
        requiredTurn = source.requiredTurn;
        requiredRace = source.requiredRace;
        strength = source.strength;
        dexterity = source.dexterity;
        wisdom = source.wisdom;
        minPhysicalDamage = source.minPhysicalDamage;
        maxPhysicalDamage = source.maxPhysicalDamage;
        minMagicDamage = source.minMagicDamage;
        maxMagicDamage = source.maxMagicDamage;
        physicalDefense = source.physicalDefense;
        magicDefense = source.magicDefense;
        lifeRaised = source.lifeRaised;
        manaRaised = source.manaRaised;
        hittingAbility = source.hittingAbility;
        evadingAbility = source.evadingAbility;
        stepTime = source.stepTime;
    }

    @Override
    public void readFrom(PacketBuffer b) {
        super.readFrom(b);
        auraLook = b.readUnsignedByte();
        requiredLevel = b.readUnsignedShort();
        requiredTurn = b.readUnsignedByte();
        requiredRace = b.readByte();
        strength = b.readInt();
        dexterity = b.readInt();
        wisdom = b.readInt();
        minPhysicalDamage = b.readInt();
        maxPhysicalDamage = b.readInt();
        minMagicDamage = b.readInt();
        maxMagicDamage = b.readInt();
        physicalDefense = b.readInt();
        magicDefense = b.readInt();
        lifeRaised = b.readInt();
        manaRaised = b.readInt();
        hittingAbility = b.readInt();
        evadingAbility = b.readInt();
        // The packet stores step time divided by ten, so a byte of 5 becomes 50 and a negative
        // byte gives a negative value.
        stepTime = b.readByte() * 10;
    }
}
