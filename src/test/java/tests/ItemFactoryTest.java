/*
 * Checks Item.create against a table of type codes. For each known code it reads one message and
 * compares the resulting class and shared fields; it then checks that codes outside the table give
 * null.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.equipment.Armor;
import app.equipment.Badge;
import app.equipment.EquipmentItem;
import app.equipment.Hero;
import app.equipment.Item;
import app.equipment.Weapon;
import app.util.PacketBuffer;
import game.AuraItem;
import game.AvatarFrameItem;
import game.MagicTreasureItem;
import game.MountItem;
import game.TitleItem;
import game.WingItem;

import org.junit.jupiter.api.Test;

/**
 * An item message read through Item.create(type) and readFrom gives the class of its type
 * code with the fields of the message; an unknown code gives null.
 */
class ItemFactoryTest {

    @Test
    void eachTypeCodeReadsItsClassAndFields() {
        // codes[i] pairs with classes[i], so both arrays must keep the same length and order.
        int[] codes = {1, 2, 3, 5, 6, 10, 11, 12, 13, 14, 15};
        Class<?>[] classes = {EquipmentItem.class, Weapon.class, Armor.class, Hero.class, Badge.class,
            WingItem.class, AuraItem.class, TitleItem.class, MagicTreasureItem.class, MountItem.class,
            AvatarFrameItem.class};
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            // The common fields (the stand-in scripts' layout), then zeros for the type's own
            // fields: zero numbers, false flags and empty strings.
            PacketBuffer message = new PacketBuffer();
            message.writeInt(1000 + code);
            message.writeString("物品" + code);
            message.writeInt(7);
            message.writeInt(9);
            message.writeInt(1);
            message.writeInt(1);
            message.writeShort(3);
            message.writeShort(5);
            message.writeByte(4);
            message.writeByte(1);
            // The uid is written as two ints and expected back as one long: (12 << 32) + 345 =
            // 51539607897.
            message.writeInt(12);
            message.writeInt(345);
            message.writeByte(2);
            message.writeString("说明" + code);
            // 600 zero bytes cover whatever each type reads after the common fields.
            message.writeBytes(new byte[600]);
            // Rewinds the buffer so readFrom starts at the id.
            message.setPosition(0);

            Item item = Item.create(code);
            assertNotNull(item, "type " + code);
            item.readFrom(message);
            String what = "type " + code;
            assertEquals(classes[i], item.getClass(), what);
            // kind is compared with the code passed to create, since the message itself never
            // holds it.
            assertEquals(code, item.kind, what);
            assertEquals(1000 + code, item.id, what);
            assertEquals("物品" + code, item.name, what);
            assertEquals(3, item.count, what);
            assertEquals(5, item.maxStack, what);
            assertEquals(4, item.quality, what);
            assertEquals((12L << 32) + 345L, item.uid, what);
            assertEquals(2, item.iconIndex, what);
            assertEquals("说明" + code, item.description, what);
        }
        // Codes missing from the table: 0, the gaps 4 and 7 to 9 between known codes, and values
        // above 15.
        for (int unknown : new int[] {0, 4, 7, 8, 9, 16, 99}) {
            assertNull(Item.create(unknown), "type " + unknown);
        }
    }
}
