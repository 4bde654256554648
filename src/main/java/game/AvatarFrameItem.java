/*
 * An Item subtype that adds frame animation data, wear requirements and stat bonuses. The
 * constructor fixes kind 15 and quality 5. copyFrom and readFrom each run the superclass step
 * first, then handle every field declared here: copyFrom copies it from another instance, and
 * readFrom decodes it from a PacketBuffer.
 */
package game;

import app.BaseStep;
import app.equipment.Item;
import app.util.PacketBuffer;

/**
 * Item carrying frame animation data and stat bonuses. readFrom() must consume fields in exactly the
 * order the sender writes them.
 */
public final class AvatarFrameItem extends Item {

    public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 =
            "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";

    public int frameLook;
    public String resource = "";
    /**
     * These defaults (a single 62 by 62 frame, time 120, race -1) hold only until readFrom or
     * copyFrom overwrites every field.
     */
    public int frameWidth = 62;
    public int frameHeight = 62;
    public int frameCount = 1;
    public int frameTime = 120;
    public int requiredLevel;
    public int requiredTurn;
    public int requiredRace = -1;

    public int strength;
    public int dexterity;
    public int wisdom;
    public int minPhysicalDamage;
    public int maxPhysicalDamage;
    public int minMagicDamage;
    public int maxMagicDamage;
    public int physicalDefense;
    public int magicDefense;
    public int lifeRaised;
    public int manaRaised;
    public int hittingAbility;
    public int evadingAbility;
    public int stepTime;

    public AvatarFrameItem() {
        kind = 15;
        quality = 5;
    }

    @Override
    public void copyFrom(BaseStep other) {
        super.copyFrom(other);
        // The cast throws ClassCastException if other is not an AvatarFrameItem, after
        // super.copyFrom has already copied the base fields.
        AvatarFrameItem item = (AvatarFrameItem) other;
        frameLook = item.frameLook;
        // The resource string is shared rather than copied, which is harmless since Java strings
        // are immutable.
        resource = item.resource;
        frameWidth = item.frameWidth;
        frameHeight = item.frameHeight;
        frameCount = item.frameCount;
        frameTime = item.frameTime;
        requiredLevel = item.requiredLevel;
        requiredTurn = item.requiredTurn;
        requiredRace = item.requiredRace;
        strength = item.strength;
        dexterity = item.dexterity;
        wisdom = item.wisdom;
        minPhysicalDamage = item.minPhysicalDamage;
        maxPhysicalDamage = item.maxPhysicalDamage;
        minMagicDamage = item.minMagicDamage;
        maxMagicDamage = item.maxMagicDamage;
        physicalDefense = item.physicalDefense;
        magicDefense = item.magicDefense;
        lifeRaised = item.lifeRaised;
        manaRaised = item.manaRaised;
        hittingAbility = item.hittingAbility;
        evadingAbility = item.evadingAbility;
        stepTime = item.stepTime;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        super.readFrom(buffer);
        // The look and the three frame values are read as unsigned bytes, so each lies from 0 to
        // 255.
        frameLook = buffer.readUnsignedByte();
        resource = buffer.readString();
        frameWidth = buffer.readUnsignedByte();
        frameHeight = buffer.readUnsignedByte();
        frameCount = buffer.readUnsignedByte();
        frameTime = buffer.readShort();
        requiredLevel = buffer.readShort();
        requiredTurn = buffer.readUnsignedByte();
        requiredRace = buffer.readByte();
        // Thirteen readInt calls follow, in the same order as the stat fields are declared.
        strength = buffer.readInt();
        dexterity = buffer.readInt();
        wisdom = buffer.readInt();
        minPhysicalDamage = buffer.readInt();
        maxPhysicalDamage = buffer.readInt();
        minMagicDamage = buffer.readInt();
        maxMagicDamage = buffer.readInt();
        physicalDefense = buffer.readInt();
        magicDefense = buffer.readInt();
        lifeRaised = buffer.readInt();
        manaRaised = buffer.readInt();
        hittingAbility = buffer.readInt();
        evadingAbility = buffer.readInt();
        // The step time is sent in units of 10.
        stepTime = buffer.readByte() * 10;
    }
}
