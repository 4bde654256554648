/*
 * Exercises the NPC-facing windows. Each test sends the messages that open a window, presses or
 * clicks in it, and reads the request the client sends. The service menu, store, sell window,
 * warehouse, quest log, class list and market are reached through GameContext, and their lists are
 * read by reflection with field(). Moving a bag item sets the bag's selectedSlot and selectedItem,
 * drops on the target window, then fires the confirming action command on the bag. potion() writes
 * the item layout that 515, 571, 539 and 2053 share after their kind byte.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.ui.panel.ActionButton;
import app.ui.panel.DepotPanel;
import app.ui.panel.GameContext;
import app.ui.panel.InventoryPanel;
import app.ui.panel.QuestPanel;
import app.ui.panel.SellPanel;
import app.ui.panel.ServiceMenu;
import app.ui.panel.StorePanel;
import app.util.PacketBuffer;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** The NPC's service window, the store and the sell window, the warehouse, quests, 1537's list and the market. */
class NpcWindowsTest extends ClientHarness {

    /** 2050 lays out 4 slots, 2056 opens the window, 2053 fills slot 1: its press sends 1281, 关闭 1283. */
    @Test
    void serviceMenuSlotAndClose() throws Exception {
        enterWorld();
        PacketBuffer layout = new PacketBuffer();
        // Slot count 4 comes first, as the method's comment gives it.
        layout.writeByte(4);
        layout.writeByte(1);
        layout.writeInt(0);
        server.send(2050, layout);
        server.send(2056, new PacketBuffer());
        PacketBuffer slot = new PacketBuffer();
        slot.writeByte(1);
        slot.writeByte(5);
        potion(slot, 1);
        server.send(2053, slot);
        // Each window is made on first use, so it is first asked for under the game's lock.
        waitFor(() -> ((Object[]) field(game.getContext().getServiceMenu(), "items"))[1] != null, "slot 1");
        ServiceMenu menu = game.getContext().getServiceMenu();
        // The press at (39,55) must land on slot 1, since 1281 has to carry 1.
        press(menu, 4 + 30 + 5, 55);
        assertEquals(1, server.await(1281).data.readByte(), "the slot pressed");
        click(button(menu, "关闭"));
        // Closing is checked only after its 1283 has gone out.
        server.await(1283);
        assertFalse(menu.isVisible());
    }

    /** 570/571 open the store; a good's press buys it (1281); 出售 asks 551; a confirmed sale sends 1282; 549 keeps it. */
    @Test
    void storeBuysAndSells() throws Exception {
        enterWorld();
        PacketBuffer item = new PacketBuffer();
        item.writeByte(0);
        item.writeByte(5);
        potion(item, 20);
        server.send(515, item);
        server.send(570, new PacketBuffer());
        PacketBuffer good = new PacketBuffer();
        good.writeInt(5);
        potion(good, 1);
        server.send(571, good);
        GameContext context = game.getContext();
        // The store's goods list is read by reflection until the single good from 571 is in.
        waitFor(() -> ((app.util.ObjectList) field(context.getStorePanel(), "goods")).size() == 1, "the store's good");
        StorePanel store = context.getStorePanel();
        // A press at (9,36) hits the first good, so 1281 carries index 0.
        press(store, 9, 36);
        assertEquals(0, server.await(1281).data.readByte(), "the good pressed");
        click(button(store, "出售"));
        server.await(551);
        SellPanel sell = context.getSellPanel();
        InventoryPanel bag = context.getInventory();
        // The bag's selection is set by hand, so the sell window's acceptDrop takes bag slot 0
        // with its 20 potions.
        bag.selectedSlot = 0;
        bag.selectedItem = game.getPlayer().equipment.items[0];
        sell.acceptDrop(bag, sell.getX() + 20, sell.getY() + 60);
        // The yesSell command confirms the sale on the bag, which then sends 1282 with the slot
        // and the full count.
        bag.actionPerformed(new ActionEvent(bag, 0, "yesSell"));
        PacketBuffer sale = server.await(1282).data;
        assertEquals(0, sale.readByte(), "the bag slot sold");
        assertEquals(20, sale.readShort(), "its count");
        // Two zero bytes and count 20. After this, the good must appear in the store's row 0 and
        // bag slot 0 must be empty.
        PacketBuffer sold = new PacketBuffer();
        sold.writeByte(0);
        sold.writeByte(0);
        sold.writeShort(20);
        server.send(549, sold);
        waitFor(() -> store.get(0) != null && game.getPlayer().equipment.items[0] == null, "the sold item in the buy-back row");
    }

    /** 539 opens the warehouse; a confirmed drop on slot 1 sends 540, a press on the stored item 541. */
    @Test
    void warehouseStoresAndTakesOut() throws Exception {
        enterWorld();
        PacketBuffer item = new PacketBuffer();
        item.writeByte(0);
        item.writeByte(5);
        potion(item, 20);
        server.send(515, item);
        PacketBuffer stored = new PacketBuffer();
        // Two warehouse slots: the first holds 5 potions, and the second, after the false, is
        // empty.
        stored.writeShort(2);
        stored.writeBoolean(true);
        stored.writeByte(5);
        potion(stored, 5);
        stored.writeBoolean(false);
        server.send(539, stored);
        waitFor(() -> game.getContext().getDepotPanel().isVisible() && game.getPlayer().equipment.items[0] != null,
                "the warehouse and the bag item");
        DepotPanel depot = game.getContext().getDepotPanel();
        InventoryPanel bag = game.getContext().getInventory();
        bag.selectedSlot = 0;
        bag.selectedItem = game.getPlayer().equipment.items[0];
        // The drop at (+40,+40) falls on warehouse slot 1, the empty one, as the 540 assertion
        // shows.
        depot.acceptDrop(bag, depot.getX() + 40, depot.getY() + 40);
        bag.actionPerformed(new ActionEvent(bag, 0, "yesMoveToStore"));
        PacketBuffer in = server.await(540).data;
        assertEquals(0, in.readByte(), "the bag slot");
        assertEquals(1, in.readByte(), "the warehouse slot dropped on");
        // No reply to 540 is sent, so bag slot 0 still holds its potion and the first empty bag
        // slot is 1.
        press(depot, 9, 36);
        PacketBuffer out = server.await(541).data;
        assertEquals(0, out.readInt(), "the warehouse slot pressed");
        assertEquals(1, out.readByte(), "the first empty bag slot");
    }

    /** 546's list is the quest log's (任务); a selected quest's 提交 sends 544 with its id. */
    @Test
    void questLogSubmits() throws Exception {
        enterWorld();
        PacketBuffer list = new PacketBuffer();
        // One quest: count 1, id 7 and its title.
        list.writeByte(1);
        list.writeInt(7);
        list.writeString("寻找村长");
        server.send(546, list);
        waitFor(() -> ((java.util.Vector) field(game.getContext().getQuestPanel(), "quests")).size() == 1, "the quest");
        QuestPanel quests = game.getContext().getQuestPanel();
        click(button(game.getContext().getNavigationBar(), "任务"));
        waitFor(quests::isVisible, "the quest log");
        // A press at (20,36) selects the first quest row before 提交.
        press(quests, 20, 36);
        click(button(quests, "提交"));
        // The id goes back as the string "7", not as an int.
        assertEquals("7", server.await(544).data.readString());
    }

    /** 职业 sends 1537 with the hero's class (1); the 1537 reply opens the list. */
    @Test
    void classListOpens() throws Exception {
        enterWorld();
        click(button(game.getContext().getNavigationBar(), "职业"));
        assertEquals(1, server.await(1537).data.readInt());
        // Even an empty 1537 reply opens the class list.
        server.send(1537, new PacketBuffer());
        waitFor(() -> game.getContext().getClassPanel().isVisible(), "the list window");
    }

    /** A type-5 item (金创药) as 515 and 571 carry it after their kind, with the perfection byte. */
    private static void potion(PacketBuffer buf, int count) {
        buf.writeInt(1000);
        buf.writeString("金创药");
        for (int v : new int[] {0, 0, 1, 1}) {
            buf.writeInt(v);
        }
        buf.writeShort(count);
        buf.writeShort(99);
        buf.writeByte(0);
        buf.writeByte(1);
        buf.writeLong(7000);
        buf.writeByte(1);
        buf.writeString("");
        buf.writeByte(31);
        buf.writeInt(50);
        buf.writeByte(0);
    }

    /** The market (3702) lists two items: 购买整组 on the first asks, and 确定 buys it (3851) even after a press on the second. */
    @Test
    void marketBuysTheListingAskedAbout() throws Exception {
        enterWorld();
        PacketBuffer page = new PacketBuffer();
        for (int v : new int[] {7, 0, 0, 2, 1000, 0}) {
            page.writeInt(v);
        }
        page.writeString("");
        page.writeInt(2);
        // Two listings, 11 and 12, each reusing its id as the item id and the long, so the request
        // can be traced to one of them.
        for (int id : new int[] {11, 12}) {
            page.writeInt(id);
            page.writeInt(100);
            page.writeInt(95);
            page.writeInt(0);
            for (String text : new String[] {"卖家", "LISTED", "72小时", "s"}) {
                page.writeString(text);
            }
            page.writeInt(5);
            page.writeInt(id);
            page.writeString("药水");
            for (int v : new int[] {0, 0, 1, 1}) {
                page.writeInt(v);
            }
            page.writeShort(1);
            page.writeShort(99);
            page.writeByte(0);
            page.writeByte(1);
            page.writeLong(id);
            page.writeByte(1);
            page.writeString("");
            page.writeByte(0);
            page.writeInt(0);
            page.writeInt(0);
            page.writeInt(0);
        }
        server.send(3702, page);
        waitFor(() -> find(game.getContext(), ConsignmentPanel.class) != null
                && find(game.getContext(), ConsignmentPanel.class).isShowing(), "the market");
        ConsignmentPanel market = find(game.getContext(), ConsignmentPanel.class);
        // Rows start at y 128 and are 36 high, so y 138 hits the first listing and y 164 the
        // second.
        press(market, 100, 128 + 10);
        click(button(market, "购买整组"));
        press(market, 100, 128 + 36 + 10);
        // The confirmation comes up in the game's notifier; BagConfirmTest.textButton finds its
        // 确定.
        click(BagConfirmTest.textButton(game.getNotifier(), "确定"));
        PacketBuffer request = server.await(3851).data;
        // Five ints and a string come before the listing id. Id 11 shows the buy follows the
        // listing 购买整组 asked about, not the last press.
        for (int i = 0; i < 5; ++i) {
            request.readInt();
        }
        request.readString();
        assertEquals(11, request.readInt(), "the listing asked about");
    }

    /**
     * Only a left press is dispatched, with no release, which is what the rows and slots react to
     * here.
     */
    private static void press(Component target, int x, int y) {
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1,
                false, MouseEvent.BUTTON1));
    }

    /**
     * Any reflection failure becomes an AssertionError, so a renamed field fails the test with its
     * cause.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

}
