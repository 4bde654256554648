/*
 * Drives the forge flow against the scripted server. After entering the world, 515 puts a +9 sword
 * in bag slot 0 and four crystals in slot 1, and 2059 opens the forge. Pressing 强化 raises the
 * prayer warning: 取消 must send nothing, and 确认 must send 2059 with mode 0 and the two bag slots.
 * The 2060 reply, a text followed by an item, must update the forge's slots. Wearing the result
 * through 515 and 520 must then raise the hero's aura. item() builds the item bytes that both 515
 * and 2060 carry.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.ui.panel.ActionButton;
import app.ui.panel.ForgePanel;
import app.util.PacketBuffer;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** The forge (2059 opens it): an unprotected attempt waits for the prayer warning; the result (2060). */
class ForgeTest extends ClientHarness {

    @Test
    void warnedAttemptGoesOutOnConfirmAndItsResultIsShown() throws Exception {
        enterWorld();
        server.send(515, item(slot(0), 1, 3001, "青铜剑+9", 1));
        server.send(515, item(slot(1), 5, EquipmentEnhancementClient.CRYSTAL, "天晶石", 4));
        server.send(2059, slot(0));
        ForgePanel forge = game.getContext().getForge();
        // Both conditions are awaited because the three sends are handled asynchronously, so putIn
        // is not called until the crystals have arrived in slot 1.
        waitFor(() -> forge.isVisible() && game.getPlayer().equipment.items[1] != null, "forge open");
        forge.putIn(0);
        forge.putIn(1);
        click(button(forge, "强化"));
        // The warning panel is found once and reused for both attempts, so the test relies on the
        // second 强化 showing the same instance.
        Container warning = find(game.getContext(), ForgePrayerWarningPanel.class);
        click(button(warning, "取消"));
        // Over 300 ms, no 2059 may go out after cancelling; the next 2059 awaited can then only
        // come from 确认.
        server.assertQuiet(2059, 300, "取消 sends nothing");
        click(button(forge, "强化"));
        click(button(warning, "确认"));
        PacketBuffer attempt = server.await(2059).data;
        assertEquals(0, attempt.readByte(), "mode");
        assertEquals(0, attempt.readByte(), "the sword's bag slot");
        assertEquals(1, attempt.readByte(), "the crystals' bag slot");
        PacketBuffer result = new PacketBuffer();
        result.writeString("强化成功！");
        server.send(2060, item(result, 1, 3001, "青铜剑+10", 1));
        // No message carries the crystals' new count, so the drop from 4 to 3 is worked out by the
        // client when the result arrives.
        waitFor(() -> "青铜剑+10".equals(forge.slots[0].name) && forge.slots[1].count == 3, "result, one crystal used");
        // Worn at +10, the sword gives the hero halo 16.
        server.send(515, item(slot(0), 1, 3001, "青铜剑+10", 1));
        server.send(520, slot(0));
        waitFor(() -> game.getPlayer().aura == 16, "halo of +10");
    }

    /**
     * A one-byte buffer. It serves as the bag-slot prefix of 515 and as the whole body of 2059 and
     * 520.
     */
    private static PacketBuffer slot(int value) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeByte(value);
        return buf;
    }

    /** The item's type and fields as 515 carries them (inventory.txt), then its perfection. */
    private static PacketBuffer item(PacketBuffer buf, int kind, int id, String name, int count) {
        buf.writeByte(kind);
        buf.writeInt(id);
        buf.writeString(name);
        for (int i = 0; i < 4; i++) {
            buf.writeInt(1);
        }
        buf.writeShort(count);
        buf.writeShort(99);
        buf.writeShort(0);
        // The item id is reused as the long, so the sword and the crystals get different values
        // there.
        buf.writeLong(id);
        buf.writeByte(0);
        buf.writeString("");
        // Kind 5 ends with one byte and one int, while the other kinds get 58 zero bytes: 11 × 4 +
        // 13 + 1 for the absent set.
        if (kind == 5) {
            buf.writeByte(1);
            buf.writeInt(0);
        } else {
            // A type-1 item with every stat 0: 11 ints, 13 bytes and no set.
            for (int i = 0; i < 58; i++) {
                buf.writeByte(0);
            }
        }
        buf.writeByte(80);
        return buf;
    }

}
