package game;

import a.a.BaseStep;
import app.equipment.n;
import app.util.PacketBuffer;

/**
 * A mount equipment item. Its fields mirror the wire layout read by read, in that exact order.
 */
public final class MountItem extends n {
    public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
    public int mountLook;
    public int requiredLevel;
    public int requiredTurn;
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
    public int stepTime;

    /**
     * A race of -1 means no class restriction. The type and group codes mark this item as a mount
     * for the base item logic.
     */
    public MountItem() {
        this.requiredRace = -1;
        this.typeCode = 14;
        this.groupCode = 5;
    }

    @Override
    public void copyFrom(BaseStep source) {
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
    public void read(PacketBuffer buffer) {
        super.read(buffer);
        this.mountLook = buffer.readInt();
        this.requiredLevel = buffer.readShort();
        this.requiredTurn = buffer.readInt();
        this.requiredRace = buffer.readByte();
        this.strength = buffer.readStatValue();
        this.dexterity = buffer.readStatValue();
        this.wisdom = buffer.readStatValue();
        this.minPhysicalDamage = buffer.readStatValue();
        this.maxPhysicalDamage = buffer.readStatValue();
        this.minMagicDamage = buffer.readStatValue();
        this.maxMagicDamage = buffer.readStatValue();
        this.physicalDefense = buffer.readStatValue();
        this.magicDefense = buffer.readStatValue();
        this.lifeRaised = buffer.readStatValue();
        this.manaRaised = buffer.readStatValue();
        this.hittingAbility = buffer.readStatValue();
        this.evadingAbility = buffer.readStatValue();
        // Step time arrives in units of 10, so a byte of -3 becomes -30.
        this.stepTime = buffer.readByte() * 10;
    }
}
