/*
 * Represents a wing item that carries an appearance number, wearing requirements and a block of
 * stat bonuses on top of the inherited Item data. The constructor fixes kind 10 and quality 5.
 * readFrom fills every field from a PacketBuffer right after the base class has read its own part.
 * copyFrom duplicates every field from another WingItem after the base copy.
 */
package game;

import app.BaseStep;
import app.equipment.Item;
import app.util.PacketBuffer;

/**
 * 翅膀物品：在基类数据之后依次读取外观、佩戴条件与各项属性（INT32 协议）。
 */
public final class WingItem extends Item {
    /** 翅膀协议标识 */
    public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";

    public int wingLook;         // 外观编号
    public int requiredLevel;
    public int requiredTurn;
    /**
     * Starts at -1 rather than 0 until readFrom or copyFrom sets it.
     */
    public int requiredRace = -1;
    /** 翅膀属性 */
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
    public int attackDelay;

    public WingItem() {
        kind = 10;   // 物品类型
        quality = 5;    // 品质
    }

    @Override
    public void copyFrom(BaseStep s) {
        super.copyFrom(s);
        // Throws ClassCastException when the source is not a WingItem, and by then the base fields
        // have already been copied.
        final WingItem o = (WingItem) s;
        this.wingLook = o.wingLook;
        this.requiredLevel = o.requiredLevel;
        this.requiredTurn = o.requiredTurn;
        this.requiredRace = o.requiredRace;
        this.strength = o.strength;
        this.dexterity = o.dexterity;
        this.wisdom = o.wisdom;
        this.minPhysicalDamage = o.minPhysicalDamage;
        this.maxPhysicalDamage = o.maxPhysicalDamage;
        this.minMagicDamage = o.minMagicDamage;
        this.maxMagicDamage = o.maxMagicDamage;
        this.physicalDefense = o.physicalDefense;
        this.magicDefense = o.magicDefense;
        this.lifeRaised = o.lifeRaised;
        this.manaRaised = o.manaRaised;
        this.hittingAbility = o.hittingAbility;
        this.evadingAbility = o.evadingAbility;
        this.stepTime = o.stepTime;
        this.attackDelay = o.attackDelay;
    }

    @Override
    public void readFrom(final PacketBuffer b) {
        // Base data comes first in the buffer, so it must be read before any wing field. The reads
        // below follow the wire order, and moving any one of them shifts every later value.
        super.readFrom(b);
        this.wingLook = b.readUnsignedByte();
        this.requiredLevel = b.readShort();
        this.requiredTurn = b.readUnsignedByte();
        this.requiredRace = b.readByte();
        this.strength = b.readInt();
        this.dexterity = b.readInt();
        this.wisdom = b.readInt();
        this.minPhysicalDamage = b.readInt();
        this.maxPhysicalDamage = b.readInt();
        this.minMagicDamage = b.readInt();
        this.maxMagicDamage = b.readInt();
        this.physicalDefense = b.readInt();
        this.magicDefense = b.readInt();
        this.lifeRaised = b.readInt();
        this.manaRaised = b.readInt();
        this.hittingAbility = b.readInt();
        this.evadingAbility = b.readInt();
        // The wire carries a tenth of the step time, so a transmitted 5 becomes 50.
        this.stepTime = b.readByte() * 10;  // 传输值按 10 倍还原
        this.attackDelay = b.readInt();
    }
}
