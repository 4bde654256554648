/*
 * Writes byte packets with PacketBuffer in the order EquipmentItem.read and MagicTreasureItem.read
 * consume them, rewinds, reads them back, and checks that values above the 16-bit range survive as
 * ints. writeGoods writes the shared header, and each test then appends its type-specific fields.
 * Write order must match each reader exactly, because one shifted field misreads every value after
 * it.
 */
package meltebex;

import app.equipment.EquipmentItem;

import app.util.PacketBuffer;

import game.MagicTreasureItem;

/** 解码器：证明普通战斗数字和最终法宝属性均按有符号 int32 读取。 */
public final class CombatNumericProtocolClientTest {
    /**
     * 120000 exceeds 65535, so a value read as a short or unsigned short would not match. Adding
     * the index to LARGE gives each field a distinct value, so a misordered read also fails.
     */
    private static final int LARGE = 120000;

    private CombatNumericProtocolClientTest() {}

    public static void main(String[] args) throws Exception {
        require(Class.forName("")
                        .getField("ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2") != null,
                "hero marker");
        require(Class.forName("")
                        .getField("ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2") != null,
                "packet marker");
        require(Class.forName("")
                        .getField("ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2") != null,
                "weapon marker");
        testWeapon();
        testTreasure();
        System.out.println("combat numeric protocol client test passed");
    }

    /**
     * After the header and an int 0, eight ints LARGE+1 to LARGE+8 are written, then eight bytes,
     * then LARGE+9. The checks pin the first and eighth of those ints as min and max damage and
     * the ninth as hit.
     */
    private static void testWeapon() {
        PacketBuffer b = new PacketBuffer(512);
        writeGoods(b, 1001);
        b.writeInt(0);
        for (int i = 1; i <= 8; i++) b.writeInt(LARGE + i);
        for (int i = 0; i < 8; i++) b.writeByte(1);
        b.writeInt(LARGE + 9);
        b.writeInt(5); b.writeByte(100); b.writeByte(50); b.writeByte(20); b.writeByte(0); b.writeByte(0);
        b.writeByte(1); b.writeByte(0); b.writeByte(0); b.writeString("");
        // Rewinding to 0 makes read start at the goods header that writeGoods wrote first.
        b.setPosition(0);
        EquipmentItem item = new EquipmentItem();
        item.read(b);
        require(item.minDamage == LARGE + 1 && item.maxDamage == LARGE + 8, "weapon damage int32");
        require(item.hit == LARGE + 9, "weapon hit int32");
    }

    /**
     * The uid 2000000503 is close to Integer.MAX_VALUE (2147483647). The 13 stat ints run from
     * strength (LARGE+1) to evadingAbility (LARGE+13), followed by contact damage values well
     * beyond the 16-bit range.
     */
    private static void testTreasure() {
        PacketBuffer b = new PacketBuffer(768);
        writeGoods(b, 2000000503);
        b.writeByte(4); b.writeShort(0); b.writeByte(6); b.writeByte(-1);
        for (int i = 1; i <= 13; i++) b.writeInt(LARGE + i);
        b.writeByte(1);
        b.writeInt(123456789);
        b.writeInt(234567890);
        b.writeInt(0); b.writeInt(1000); b.writeInt(500);
        b.writeByte(10); b.writeShort(10); b.writeShort(10); b.writeByte(0); b.writeString("");
        b.setPosition(0);
        MagicTreasureItem item = new MagicTreasureItem();
        item.read(b);
        require(item.strength == LARGE + 1 && item.evadingAbility == LARGE + 13, "treasure stats int32");
        require(item.contactMinDamage == 123456789
                && item.contactMaxDamage == 234567890, "treasure contact int32");
    }

    /**
     * The uid is written first, followed by the rest of the common goods fields that both readers
     * expect before their own data.
     */
    private static void writeGoods(PacketBuffer b, int uid) {
        b.writeInt(uid); b.writeString("numeric"); b.writeInt(0); b.writeInt(-1); b.writeInt(-1); b.writeInt(-1);
        b.writeShort(1); b.writeShort(1); b.writeByte(5); b.writeByte(1); b.writeInt(0); b.writeInt(0); b.writeByte(15); b.writeString("");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
