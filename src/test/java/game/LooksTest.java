/*
 * Covers the look data of players and the hero. A 259 record with wing, aura, title, treasure and
 * mount set must show treasures and a mount on that player's sprite. A 1909 for the same id with
 * every look zero must remove them. A 526 wearing only a wing with a mana bonus of 100 must raise
 * the hero's maximum mana to 175 while keeping his 80 mana. Dragging the wing from bag slot 2 must
 * send nothing onto the aura slot and 514 for slot 2 onto the wing slot. player() and wing() write
 * the shared byte layouts.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.ui.panel.InventoryPanel;
import app.util.ObjectList;
import app.util.PacketBuffer;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

/** Looks: the look part of 259 and 1909, their stat bonuses, and dropping a look item on its slot. */
class LooksTest extends ClientHarness {

    @Test
    void playerLooksComeWith259AndChangeWith1909() throws Exception {
        enterWorld();
        server.send(259, player(201));
        // The players list is read by reflection, and the sprite is taken only once it holds
        // exactly one entry, the player just sent.
        waitFor(() -> ((ObjectList) SceneUnitsTest.field(game.getScene(), "players")).size() == 1, "the player");
        Object sprite = ((ObjectList) SceneUnitsTest.field(game.getScene(), "players")).get(0);
        waitFor(() -> MagicTreasureClient.hasWorldTreasures(sprite) && MountClient.hasVisibleMount(sprite), "his looks");
        PacketBuffer change = new PacketBuffer();
        // Same id 201 as the 259, so the change applies to that sprite; the zero bytes and ints
        // clear each look.
        change.writeInt(201);
        for (int i = 0; i < 3; i++) {
            change.writeByte(0);
        }
        for (int i = 0; i < 8; i++) {
            change.writeInt(0);
        }
        change.writeShort(0);
        change.writeInt(0);
        change.writeByte(31);
        server.send(1909, change);
        waitFor(() -> !MagicTreasureClient.hasWorldTreasures(sprite) && !MountClient.hasVisibleMount(sprite), "1909 takes them off");
    }

    @Test
    void lookBonusesRaiseTheMaximumsBeforeTheClamp() throws Exception {
        enterWorld();
        // 526 with only a wing worn, whose mana bonus is 100; the hero has 80 of 80 mana.
        PacketBuffer depot = new PacketBuffer();
        depot.writeInt(1);
        for (int i = 0; i < 11; i++) {
            depot.writeBoolean(false);
        }
        // 11 false, then true, then 12 false: 24 worn slots with only the twelfth filled, and the
        // wing follows its flag.
        depot.writeBoolean(true);
        wing(depot, 100);
        for (int i = 0; i < 12; i++) {
            depot.writeBoolean(false);
        }
        depot.writeInt(1129270322);
        for (int i = 0; i < 16; i++) {
            depot.writeInt(0);
        }
        for (int i = 0; i < 96; i++) {
            depot.writeBoolean(false);
        }
        depot.writeShort(16);
        depot.writeByte(0);
        server.send(526, depot);
        server.send(584, new PacketBuffer());
        // Without the wing's 100 the maximum would be 75. Clamping before adding the bonus would
        // cut the mana from 80 to 75, which the next assertion rules out.
        waitFor(() -> game.getPlayer().maxMana == 175, "wisdom 3 and the wing give 175 mana");
        assertEquals(80, game.getPlayer().mana, "the mana is kept");
    }

    @Test
    void lookItemDroppedOnItsSlotIsUsed() throws Exception {
        enterWorld();
        PacketBuffer item = new PacketBuffer();
        item.writeByte(2);
        item.writeByte(10);
        wing(item, 0);
        item.writeByte(0);
        server.send(515, item);
        InventoryPanel bag = game.getContext().getInventory();
        waitFor(() -> bag.equipment.items[2] != null, "the wing in bag slot 2");
        bag.setVisibleFlag(true);
        // A press at (78,312) picks up the item in bag slot 2.
        bag.dispatchEvent(new MouseEvent(bag, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 78, 312, 1,
                false, MouseEvent.BUTTON1));
        // Onto the aura slot (41,50): not its kind, nothing; onto the wing slot (169,84): used.
        bag.acceptDrop(bag, bag.getX() + 53, bag.getY() + 62);
        server.assertQuiet(514, 300, "a wing dropped on the aura slot");
        // The item is picked up again before the second drop.
        bag.dispatchEvent(new MouseEvent(bag, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 78, 312, 1,
                false, MouseEvent.BUTTON1));
        // Each drop point is 12 pixels inside its slot's corner: 41+12, 50+12 earlier and 169+12,
        // 84+12 here.
        bag.acceptDrop(bag, bag.getX() + 181, bag.getY() + 96);
        assertEquals(2, server.await(514).data.readByte(), "what the right-click sends: use bag slot 2");
    }

    /** Player id at cell 11,9 (259, kind 3) with wing, aura, title, treasure and mount 1, all shown. */
    static PacketBuffer player(int id) {
        // SceneUnitsTest.unit writes the kind 3 and id prefix that every scene unit record starts
        // with.
        PacketBuffer player = SceneUnitsTest.unit(3, id);
        player.writeInt(300);
        player.writeInt(300);
        player.writeShort(10);
        player.writeByte(0);
        player.writeByte(2);
        player.writeByte(0);
        player.writeByte(0);
        player.writeShort(-1);
        // Wing 1, aura 1, title 1, treasure 1 in the first slot, phase 0, mount 1, all shown.
        player.writeByte(1);
        for (int look : new int[] {1, 1, 1, 0, 0, 0, 0, 0, 0, 0}) {
            player.writeInt(look);
        }
        player.writeShort(0);
        player.writeInt(1);
        player.writeByte(31);
        return player;
    }

    /** A wing (WingItem): the item fields, look 1 and a mana bonus. */
    private static void wing(PacketBuffer buf, int mana) {
        buf.writeInt(7001);
        buf.writeString("青云之翼");
        for (int v : new int[] {0, 0, 1, 1}) {
            buf.writeInt(v);
        }
        buf.writeShort(1);
        buf.writeShort(1);
        buf.writeByte(5);
        buf.writeByte(1);
        buf.writeLong(70001);
        buf.writeByte(1);
        buf.writeString("");
        buf.writeByte(1);
        buf.writeShort(1);
        buf.writeByte(0);
        buf.writeByte(-1);
        // Thirteen stat ints. Only index 10 carries the mana bonus, so wing(…, 0) adds nothing.
        for (int i = 0; i < 13; i++) {
            buf.writeInt(i == 10 ? mana : 0);
        }
        buf.writeByte(0);
        buf.writeInt(0);
    }
}
