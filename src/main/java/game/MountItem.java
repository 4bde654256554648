/*
 * Mount equipment item that extends the base Item with a look id, level, turn and race
 * requirements, and stat bonuses. readFrom reads the base fields and then the mount fields from a
 * packet, copyFrom copies the same fields from another MountItem, and MountClient reads the public
 * fields for drawing, tooltips and stats.
 */
package game;

import app.BaseStep;
import app.equipment.Item;
import app.util.PacketBuffer;

/**
 * A mount equipment item. Its fields mirror the wire layout read by readFrom, in that exact order.
 */
public final class MountItem extends Item {
    public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
    /**
     * Read as an unsigned byte, so 0..255; 0 gets no preloaded images and is never drawn.
     */
    public int mountLook;
    public int requiredLevel;
    public int requiredTurn;
    /**
     * Read as a signed byte; -1, the constructor default, skips the race requirement line.
     */
    public int requiredRace;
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
    /**
     * Ten times the signed wire byte, and negative values mean faster movement in the tooltip.
     */
    public int stepTime;

    /**
     * A race of -1 means no class restriction. The kind and quality mark this item as a mount
     * for the base item logic.
     */
    public MountItem() {
        this.requiredRace = -1;
        this.kind = 14;
        this.quality = 5;
    }

    @Override
    public void copyFrom(BaseStep source) {
        // The base fields are copied first. The cast that follows throws ClassCastException if the
        // source is not a MountItem.
        super.copyFrom(source);
        MountItem item = (MountItem)source;
        this.mountLook = item.mountLook;
        this.requiredLevel = item.requiredLevel;
        this.requiredTurn = item.requiredTurn;
        this.requiredRace = item.requiredRace;
        this.strength = item.strength;
        this.dexterity = item.dexterity;
        this.wisdom = item.wisdom;
        this.minPhysicalDamage = item.minPhysicalDamage;
        this.maxPhysicalDamage = item.maxPhysicalDamage;
        this.minMagicDamage = item.minMagicDamage;
        this.maxMagicDamage = item.maxMagicDamage;
        this.physicalDefense = item.physicalDefense;
        this.magicDefense = item.magicDefense;
        this.lifeRaised = item.lifeRaised;
        this.manaRaised = item.manaRaised;
        this.hittingAbility = item.hittingAbility;
        this.evadingAbility = item.evadingAbility;
        this.stepTime = item.stepTime;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        super.readFrom(buffer);
        // Order and widths: unsigned byte, short, unsigned byte, signed byte, thirteen ints, then
        // a signed byte. Changing any of them shifts every later field.
        this.mountLook = buffer.readUnsignedByte();
        this.requiredLevel = buffer.readShort();
        this.requiredTurn = buffer.readUnsignedByte();
        this.requiredRace = buffer.readByte();
        this.strength = buffer.readInt();
        this.dexterity = buffer.readInt();
        this.wisdom = buffer.readInt();
        this.minPhysicalDamage = buffer.readInt();
        this.maxPhysicalDamage = buffer.readInt();
        this.minMagicDamage = buffer.readInt();
        this.maxMagicDamage = buffer.readInt();
        this.physicalDefense = buffer.readInt();
        this.magicDefense = buffer.readInt();
        this.lifeRaised = buffer.readInt();
        this.manaRaised = buffer.readInt();
        this.hittingAbility = buffer.readInt();
        this.evadingAbility = buffer.readInt();
        // Example: a byte of -3 gives -30, so the range is -1280..1270.
        this.stepTime = buffer.readByte() * 10;
    }
}
