package game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.ui.TextInput;
import app.ui.panel.ActionButton;
import app.ui.panel.InventoryPanel;
import app.ui.panel.ItemTooltip;
import app.ui.panel.SkillPanel;
import app.ui.panel.TextButton;
import app.util.PacketBuffer;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** Requests joined from their places: skills, the bag's drops, item details, 退出游戏. */
class RequestsTest extends ClientHarness {

    /** A bag item dropped on the 技能 window off its rows: 529 (bag slot, -1); 529's skill is added. */
    @Test
    void itemDroppedOnTheSkillWindowLearns() throws Exception {
        // The bag holds one item in slot 1; x 50 on row 312 is that slot.
        InventoryPanel bag = bagWith(1, 1, 0);
        SkillPanel skills = game.getContext().getSkillPanel();
        skills.setVisible(true);
        press(bag, 50);
        // The release lands on the skill window but off its rows, so 529 carries -1 where a row
        // index would go.
        release(skills, 100, 250);
        PacketBuffer learn = server.await(529).data;
        assertEquals(1, learn.readByte());
        assertEquals(-1, learn.readInt());
        // The server's 529 answer teaches one skill, and the hero's skill list must then hold
        // exactly one.
        PacketBuffer skill = new PacketBuffer();
        skill.writeByte(1);
        skill.writeInt(3);
        skill.writeString("冰封千里");
        skill.writeShort(1);
        skill.writeInt(0);
        skill.writeInt(100);
        skill.writeByte(1);
        skill.writeShort(30);
        skill.writeInt(4000);
        skill.writeString("");
        skill.writeInt(1003);
        skill.writeByte(1);
        skill.writeByte(3);
        server.send(529, skill);
        waitFor(() -> game.getPlayer().skills.size() == 1, "the skill learned");
    }

    /** On the ground a stack asks how many (522: slot, mode 2, amount); one item asks, then 515. */
    @Test
    void groundDropSendsTheItemOrAnAmount() throws Exception {
        // Slot 0 holds a stack of 20, and slot 1 gets a single item, so both drop paths are
        // exercised.
        InventoryPanel bag = bagWith(0, 20, 0);
        server.send(515, item(1, 1, 0));
        waitFor(() -> game.getPlayer().equipment.items[1] != null, "the second item");
        // x 22 presses slot 0 (the stack), and x 50 presses slot 1, 28 pixels apart on row 312.
        press(bag, 22);
        release(game.getViewport(), 600, 400);
        // An empty amount sends nothing; the drop asked again takes a number.
        find(game.getPrompt(), TextInput.class).setText("");
        click(find(game.getPrompt(), TextButton.class));
        server.assertQuiet(522, 300, "no amount sent for an empty text");
        // The prompt closed on the empty text, so the stack is dragged again to reopen it.
        press(bag, 22);
        release(game.getViewport(), 600, 400);
        find(game.getPrompt(), TextInput.class).setText("5");
        click(find(game.getPrompt(), TextButton.class));
        PacketBuffer split = server.await(522).data;
        // The fields are bag slot 0, mode 2 for an amount, then the amount 5.
        assertEquals(0, split.readByte());
        assertEquals(2, split.readByte());
        assertEquals(5, split.readInt());
        press(bag, 50);
        release(game.getViewport(), 600, 400);
        // A single item gets the notifier's confirmation rather than the amount prompt, and its
        // 515 names slot 1.
        click(find(game.getNotifier(), TextButton.class));
        assertEquals(1, server.await(515).data.readByte());
    }

    /** Pointing at a bag item asks its details (563, its slot); 567 rebuilds the tooltip shown. */
    @Test
    void pointingAtAnItemAsksItsDetails() throws Exception {
        InventoryPanel bag = bagWith(2, 1, 50);
        // x 78 is slot 2, the third slot after 22 and 50. Only a move is sent, so hovering alone
        // must ask for details.
        bag.dispatchEvent(new MouseEvent(bag, MouseEvent.MOUSE_MOVED, 0, 0, 78, 312, 0, false));
        assertEquals(2, server.await(563).data.readShort());
        PacketBuffer detail = new PacketBuffer();
        // The details are slot 2, durability 35 and maximum 50, which the tooltip must show as
        // 耐久：35/50.
        detail.writeShort(2);
        detail.writeInt(35);
        detail.writeInt(50);
        server.send(567, detail);
        // The tooltip lines are private, so they are read by reflection from the shared tooltip.
        Field lines = ItemTooltip.class.getDeclaredField("lines");
        lines.setAccessible(true);
        waitFor(() -> {
            try {
                return Arrays.asList((String[]) lines.get(ItemTooltip.shared())).contains("耐久：35/50");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, "the durability read");
    }

    /** 系统 → 退出游戏 tells the server (2052) before the window closes. */
    @Test
    void quitTellsTheServer() throws Exception {
        enterWorld();
        // This relies on the ActionButton that find returns from the settings panel being 退出游戏.
        click(find(game.getContext().getSettingsPanel(), ActionButton.class));
        server.await(2052);
    }

    /** Enters the world with one type-5 item in the bag slot. */
    private InventoryPanel bagWith(int slot, int count, int durability) throws Exception {
        enterWorld();
        server.send(515, item(slot, count, durability));
        waitFor(() -> game.getPlayer().equipment.items[slot] != null, "the item in the bag");
        return game.getContext().getInventory();
    }

    /** 515: slot, type 5, the item (durability and its maximum as given), subtype 0, data 40. */
    private static PacketBuffer item(int slot, int count, int durability) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeByte(slot);
        buf.writeByte(5);
        // The item's id is 1000 plus its slot, so items in different slots never share an id.
        buf.writeInt(1000 + slot);
        buf.writeString("物品" + slot);
        // Durability is written twice, as the value and as its maximum, so 50 gives 50/50.
        for (int v : new int[] {durability, durability, 1, 1}) {
            buf.writeInt(v);
        }
        buf.writeShort(count);
        buf.writeShort(99);
        buf.writeByte(0);
        buf.writeByte(1);
        buf.writeLong(7000 + slot);
        buf.writeByte(1);
        buf.writeString("");
        buf.writeByte(0);
        buf.writeInt(40);
        buf.writeByte(0);
        return buf;
    }

    /** A press on the bag at x (row y 312) starts dragging that slot's item. */
    private static void press(InventoryPanel bag, int x) {
        // The press carries BUTTON1 and a click count of 1, as the bag's drag start expects.
        bag.dispatchEvent(new MouseEvent(bag, MouseEvent.MOUSE_PRESSED, 0, 0, x, 312, 1, false, MouseEvent.BUTTON1));
    }

    private static void release(Component target, int x, int y) {
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }
}
