/*
 * Describes a magic-treasure equipment item and its stat, requirement, contact-damage, upgrade and
 * skill fields, filled either by copying another instance or by decoding a packet. Both copyFrom
 * and readFrom hand the base class its share first and then handle this class's fields, so the
 * subclass part always follows the base part. In readFrom, the field reads must stay in the
 * sender's order. Perfection is the only decoded value that is checked, through
 * normalizePerfection.
 */
package game;

import app.BaseStep;
import app.equipment.Item;
import app.util.PacketBuffer;

    /**
     * Item of type 13, quality 5, whose extra fields are read from the packet in a fixed order
     * after the base item fields.
     */
    public final class MagicTreasureItem extends Item {
        public static final String PERFECTION_MARKER =
        "ANYING_MAGIC_TREASURE_PERFECTION_V1";
        public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 = "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";
        public int treasureLook;
        public int requiredLevel;
        public int requiredTurn;
        /**
         * Like the other initializers here, this -1 is overwritten by both copyFrom and readFrom.
         * It only matters for an instance that is never decoded or copied.
         */
        public int requiredRace=-1;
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
        public int contactDamageType=1;
        public int contactMinDamage;
        public int contactMaxDamage;
        public int skillID;
        public int increaseCost;
        public int increaseCostStep;
        public int maxIncreaseLevel=10;
        public int increaseStatPercent;
        public int increaseContactPercent;
        public int increaseLevel;
        public int perfection=100;
        public String skillName="";
        /**
         * Sets kind 13 and quality 5 on each new instance. Nothing else in this class writes them
         * again, so any later change comes through the base class.
         */
        public MagicTreasureItem() {
          kind=13;
          quality=5;
        }

        @Override
        public void copyFrom(BaseStep baseStep)
        {
          // Precondition: baseStep must be a MagicTreasureItem. The base copy runs before the
          // cast, so a source of another type fails with ClassCastException only after the base
          // fields have already been overwritten.
          super.copyFrom(baseStep);
          MagicTreasureItem treasureItem=(MagicTreasureItem)baseStep;
          treasureLook=treasureItem.treasureLook;
          requiredLevel=treasureItem.requiredLevel;
          requiredTurn=treasureItem.requiredTurn;
          requiredRace=treasureItem.requiredRace;
          strength=treasureItem.strength;
          dexterity=treasureItem.dexterity;
          wisdom=treasureItem.wisdom;
          minPhysicalDamage=treasureItem.minPhysicalDamage;
          maxPhysicalDamage=treasureItem.maxPhysicalDamage;
          minMagicDamage=treasureItem.minMagicDamage;
          maxMagicDamage=treasureItem.maxMagicDamage;
          physicalDefense=treasureItem.physicalDefense;
          magicDefense=treasureItem.magicDefense;
          lifeRaised=treasureItem.lifeRaised;
          manaRaised=treasureItem.manaRaised;
          hittingAbility=treasureItem.hittingAbility;
          evadingAbility=treasureItem.evadingAbility;
          contactDamageType=treasureItem.contactDamageType;
          contactMinDamage=treasureItem.contactMinDamage;
          contactMaxDamage=treasureItem.contactMaxDamage;
          skillID=treasureItem.skillID;
          increaseCost=treasureItem.increaseCost;
          increaseCostStep=treasureItem.increaseCostStep;
          maxIncreaseLevel=treasureItem.maxIncreaseLevel;
          increaseStatPercent=treasureItem.increaseStatPercent;
          increaseContactPercent=treasureItem.increaseContactPercent;
          increaseLevel=treasureItem.increaseLevel;
          perfection=treasureItem.perfection;
          skillName=treasureItem.skillName;
        }

        @Override
        public void readFrom(PacketBuffer packetBuffer)
        {
          // Must come first because the base item fields come before these in the buffer. Each
          // read advances the position, so adding, removing or resizing any read shifts every
          // later field.
          super.readFrom(packetBuffer);
          treasureLook=packetBuffer.readUnsignedByte();
          // Uses the signed two-byte read, unlike the unsigned reads on either side of it.
          requiredLevel=packetBuffer.readShort();
          requiredTurn=packetBuffer.readUnsignedByte();
          // Signed byte, so a negative race such as -1 can arrive from the packet. The other
          // one-byte fields use the unsigned read and land in 0..255.
          requiredRace=packetBuffer.readByte();
          strength=packetBuffer.readInt();
          dexterity=packetBuffer.readInt();
          wisdom=packetBuffer.readInt();
          minPhysicalDamage=packetBuffer.readInt();
          maxPhysicalDamage=packetBuffer.readInt();
          minMagicDamage=packetBuffer.readInt();
          maxMagicDamage=packetBuffer.readInt();
          physicalDefense=packetBuffer.readInt();
          magicDefense=packetBuffer.readInt();
          lifeRaised=packetBuffer.readInt();
          manaRaised=packetBuffer.readInt();
          hittingAbility=packetBuffer.readInt();
          evadingAbility=packetBuffer.readInt();
          contactDamageType=packetBuffer.readUnsignedByte();
          contactMinDamage=packetBuffer.readInt();
          contactMaxDamage=packetBuffer.readInt();
          skillID=packetBuffer.readInt();
          increaseCost=packetBuffer.readInt();
          increaseCostStep=packetBuffer.readInt();
          maxIncreaseLevel=packetBuffer.readUnsignedByte();
          increaseStatPercent=packetBuffer.readUnsignedShort();
          increaseContactPercent=packetBuffer.readUnsignedShort();
          increaseLevel=packetBuffer.readUnsignedByte();
          // The raw unsigned byte (0..255) is never stored as it is; it is always passed through
          // the range check first.
          perfection=normalizePerfection(packetBuffer.readUnsignedByte());
          // Read last.
          skillName=packetBuffer.readString();
        }

    // Values outside 80..150 fall back to the default perfection of 100.
    private static int normalizePerfection(int perfection)
    {
          // Both bounds are inclusive. For example, 80 and 150 pass through unchanged, while 79,
          // 151 and 200 all become 100.
          return perfection>=80&&perfection<=150?perfection:100;
    }
    }
