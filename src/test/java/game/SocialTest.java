/*
 * Three flows through the client's panels, each started with enterWorld and scripted server
 * messages. press builds a mouse press with the popup-trigger flag set for the right button. drag
 * moves, presses on the source and releases on the target in the target's own coordinates.
 * Requests are checked by awaiting the server's copy of a message id, and absences with
 * assertQuiet over 300 ms.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertSame;

import app.ui.PopupMenu;
import app.ui.TextInput;
import app.ui.panel.ActionButton;
import app.ui.panel.GuildPanel;
import app.ui.panel.InventoryPanel;
import app.ui.panel.TextButton;
import app.util.PacketBuffer;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** The friend menu, the guild storage, and bag items dropped on the recycle grid. */
class SocialTest extends ClientHarness {

    @Test
    void friendMenuRemovesFriend() throws Exception {
        enterWorld();
        Container panel = game.getContext().getFriendPanel();
        PacketBuffer lists = new PacketBuffer();
        // 2564 holds three counted name lists. Here the first holds one friend and the other two
        // are empty.
        lists.writeShort(1);
        lists.writeString("好友甲");
        lists.writeShort(0);
        lists.writeShort(0);
        server.send(2564, lists);
        Class<?> rowType = Class.forName("app.ui.panel.FriendRecipientRow");
        waitFor(() -> find(panel, rowType) != null, "friend row");
        // The right press on the row opens a PopupMenu attached to the applet, which the next line
        // finds.
        press((Component) find(panel, rowType), 5, 5, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        // The menu's second row (18 pixels a row from y 2): 删除好友.
        press(find(applet, PopupMenu.class), 8, 29, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        assertEquals("好友甲", server.await(548).data.readString());
    }

    @Test
    void storageTakesOutOnlyOnDropIntoBag() throws Exception {
        enterWorld();
        GuildPanel guild = game.getContext().getEquipment();
        // 289: the hero (102) leads guild 5 (rank 2), so he may take items out.
        PacketBuffer rank = new PacketBuffer();
        rank.writeShort(102);
        rank.writeInt(5);
        rank.writeInt(2);
        rank.writeInt(0);
        rank.writeString("青龙会");
        server.send(289, rank);
        PacketBuffer storage = new PacketBuffer();
        // 1797: a count of 1, item type 5, the item, then the trailing zero byte that item()
        // leaves to its caller.
        storage.writeShort(1);
        storage.writeByte(5);
        item(storage, 1000);
        storage.writeByte(0);
        server.send(1797, storage);
        server.send(1796, new PacketBuffer());
        waitFor(() -> guild.isVisible() && game.getPlayer().guildRank == 2, "guild window");
        click(button(guild, "仓库"));
        // The button is clicked a second time; the count below requires that this still leaves
        // exactly one storage dialog among the context's children.
        click(button(guild, "仓库"));
        Class<?> dialogType = Class.forName("app.ui.panel.WarehouseDialog");
        int dialogs = 0;
        for (Component c : game.getContext().getComponents()) {
            dialogs += dialogType.isInstance(c) ? 1 : 0;
        }
        assertEquals(1, dialogs, "one storage window");
        Container dialog = (Container) find(game.getContext(), dialogType);
        // 15,45 is the dialog's first slot. Released on the dialog itself, the drag must ask
        // nothing of the server.
        drag(dialog, 15, 45, dialog, 70, 45);
        server.assertQuiet(1802, 300, "a drop on the storage itself takes nothing out");
        InventoryPanel bag = game.getContext().getInventory();
        // The bag is shown and raised, so the release at 22,312 (its slot 0) lands on it.
        bag.setVisible(true);
        bag.bringToFront();
        drag(dialog, 15, 45, bag, 22, 312);
        // The request carries the storage slot, 0.
        assertEquals(0, server.await(1802).data.readInt(), "the storage slot dropped into the bag");
        server.assertQuiet(1802, 300, "one request per drop");
        click(button(dialog, "取钱"));
        // The text contains a non-digit character; no 1803 may follow it, while 500 further down
        // is sent as a number.
        find(game.getPrompt(), TextInput.class).setText("5百");
        click(find(game.getPrompt(), TextButton.class));
        server.assertQuiet(1803, 300, "no amount sent for a text that is not a number");
        click(button(dialog, "取钱"));
        find(game.getPrompt(), TextInput.class).setText("500");
        click(find(game.getPrompt(), TextButton.class));
        assertEquals(500, server.await(1803).data.readInt(), "取钱 sends the amount");
    }

    @Test
    void bagItemLandsInRecycleCellUnderPointer() throws Exception {
        enterWorld();
        PacketBuffer bagItem = new PacketBuffer();
        bagItem.writeByte(0);
        bagItem.writeByte(5);
        item(bagItem, 2001);
        bagItem.writeByte(0);
        server.send(515, bagItem);
        // With count 0, the window opens with no quote.
        server.send(3802, recycleWindow(0, 0));
        waitFor(() -> find(game.getContext(), RecyclePanel.class) != null
                && find(game.getContext(), RecyclePanel.class).isVisible(), "recycle window");
        // invokeAndWait returns only after the events queued before it have run, so the window's
        // opening work is done before the drag.
        java.awt.EventQueue.invokeAndWait(() -> { }); // the window's opening (it places the bag) done
        RecyclePanel panel = find(game.getContext(), RecyclePanel.class);
        // Bag slot 0 dropped on the grid's row 1, column 2: cell 10.
        drag(game.getContext().getInventory(), 22, 312, panel, 38 + 2 * 28 + 10, 104 + 28 + 10);
        assertSame(game.getContext().getInventory(), game.getContext().getChild(0), "the pressed bag drawn in front");
        Field drafts = RecyclePanel.class.getDeclaredField("drafts");
        drafts.setAccessible(true);
        assertNotNull(((Object[]) drafts.get(panel))[10], "the item is in the cell under the pointer");
        click(button(panel, "统一估价"));
        PacketBuffer group = server.await(3801).data;
        // 3801 starts with five ints the test skips; the slot count and the bag slots follow.
        for (int i = 0; i < 5; i++) {
            group.readInt();
        }
        assertEquals(1, group.readInt(), "one slot estimated");
        assertEquals(0, group.readInt(), "bag slot 0");
        // The quote comes while the bag, pressed last, is in front: the window brought to the
        // front keeps its cell and shows the quote.
        server.send(3802, recycleWindow(1, 100));
        Field data = RecyclePanel.class.getDeclaredField("data");
        data.setAccessible(true);
        waitFor(() -> {
            try {
                return ((RecycleClient.Data) data.get(panel)).count == 1;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, "the quote");
        assertTrue(panel.isVisible(), "the window stays open");
        assertNotNull(((Object[]) drafts.get(panel))[10], "the item stays in its cell");
    }

    /**
     * 3802: nonce, money, result, message, the quote (count, min, max), one entry (bag slot 0),
     * the quoted slots, mode 1.
     */
    private static PacketBuffer recycleWindow(int count, int min) {
        PacketBuffer recycle = new PacketBuffer();
        for (int v : new int[] {77, 1000, 0}) {
            recycle.writeInt(v);
        }
        recycle.writeString("");
        for (int v : new int[] {count, min, 2 * min, 1, 0}) {
            recycle.writeInt(v);
        }
        // A 64-character string, then item type 5 and the item.
        recycle.writeString("0".repeat(63) + "1");
        recycle.writeInt(5);
        item(recycle, 2001);
        // The tail has four ints without a quote and five with one; both end in 1, the mode.
        for (int v : count == 0 ? new int[] {0, 0, 0, 1} : new int[] {0, 0, 1, 0, 1}) {
            recycle.writeInt(v);
        }
        return recycle;
    }

    /** A type-5 item as Item.readFrom reads it (count 1, icon 1). */
    private static void item(PacketBuffer buf, int id) {
        // The record's count is 1 and its max stack is 99. The uid is written as one long equal to
        // the id, and the icon is 1.
        buf.writeInt(id);
        buf.writeString("旧物");
        for (int v : new int[] {0, 0, 1, 1}) {
            buf.writeInt(v);
        }
        buf.writeShort(1);
        buf.writeShort(99);
        buf.writeByte(0);
        buf.writeByte(1);
        buf.writeLong(id);
        buf.writeByte(1);
        buf.writeString("");
        buf.writeByte(0);
        buf.writeInt(0);
    }

    private static void press(Component target, int x, int y, int mask, int button) {
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, mask, x, y, 1, button == MouseEvent.BUTTON3, button));
    }

    /** The pointer moved onto an item, pressed, and released over another widget. */
    private static void drag(Component from, int x, int y, Component to, int tx, int ty) {
        // The move comes first, so the widget has the item under the pointer before the press.
        from.dispatchEvent(new MouseEvent(from, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
        press(from, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        to.dispatchEvent(new MouseEvent(to, MouseEvent.MOUSE_RELEASED, 0, 0, tx, ty, 1, false, MouseEvent.BUTTON1));
    }

}
