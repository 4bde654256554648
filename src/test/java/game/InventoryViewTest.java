/*
 * Checks that viewing another player's equipment (282) does not leave the bag's 背包 and 整理 bound to
 * him. A lone potion goes into bag slot 3 first. view() then switches the bag to the stranger,
 * with ownBag false. Clicking 背包 twice must leave the bag showing the player's own equipment
 * object. After a second view, 整理 must still send 517 moving the own potion from slot 3 to slot 0.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.ui.panel.InventoryPanel;
import app.util.PacketBuffer;
import java.awt.Component;
import java.awt.Container;
import org.junit.jupiter.api.Test;

/** The bag after message 282 (another player's equipment): 背包 and 整理 act on the own bag. */
class InventoryViewTest extends ClientHarness {

    @Test
    void bagButtonAndSortUseOwnBagAfterViewingAnother() throws Exception {
        enterWorld();
        // A potion alone in bag slot 3 (515), so 整理 moves it to slot 0.
        PacketBuffer potion = new PacketBuffer();
        // Slot 3 with nothing in front of it, so sorting has a move to send.
        potion.writeByte(3);
        potion.writeByte(5);
        potion.writeInt(1000);
        potion.writeString("金创药");
        for (int v : new int[] {0, 0, 1, 1}) {
            potion.writeInt(v);
        }
        potion.writeShort(20);
        potion.writeShort(99);
        potion.writeByte(0);
        potion.writeByte(1);
        potion.writeLong(7000);
        potion.writeByte(1);
        potion.writeString("");
        potion.writeByte(31);
        potion.writeInt(50);
        potion.writeByte(0);
        server.send(515, potion);
        InventoryPanel bag = game.getContext().getInventory();
        view();
        // ownBag is the flag the test reads to tell the stranger's view from the own bag.
        waitFor(() -> bag.isVisible() && !bag.ownBag, "another player's equipment");
        Component bagButton = button(game.getContext().getNavigationBar(), "背包");
        click(bagButton);
        // The bag is showing the stranger when 背包 is first pressed, so a second press is needed to
        // end with it shown.
        click(bagButton);
        waitFor(() -> bag.isVisible(), "bag reopened");
        assertSame(game.getPlayer().equipment, bag.equipment, "背包 opens the own bag");
        view();
        waitFor(() -> !bag.ownBag, "another player's equipment again");
        click(button(bag, "整理"));
        // 整理 is read as a 517 move: the old slot, then the new one.
        PacketBuffer move = server.await(517).data;
        assertEquals(3, move.readByte(), "整理 moves the own potion");
        assertEquals(0, move.readByte());
    }

    /** 282: a name, then his worn slots and features all empty and an empty collection, as in 526. */
    private void view() throws Exception {
        PacketBuffer view = new PacketBuffer();
        view.writeString("路人甲");
        // Twenty-four booleans, the same count the worn part of 526 uses in LooksTest.
        for (int i = 0; i < 24; i++) {
            view.writeBoolean(false);
        }
        view.writeInt(1129270322);
        for (int i = 0; i < 16; i++) {
            view.writeInt(0);
        }
        server.send(282, view);
    }

}
