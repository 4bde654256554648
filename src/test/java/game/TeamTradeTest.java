/*
 * Exercises the exchange, team, friend and guild panels by sending scripted messages and
 * dispatching mouse events, then checking the requests the server receives or the panels' private
 * fields. player builds a kind-3 unit message and potion builds an item record ending in its own
 * perfection byte. The exchange test follows a fixed order: the bag item, the window, the drag,
 * then the money prompt three times, then confirm and close.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ui.PopupMenu;
import app.ui.TextInput;
import app.ui.panel.ActionButton;
import app.ui.panel.ExchangePanel;
import app.ui.panel.GuildPanel;
import app.ui.panel.InventoryPanel;
import app.ui.panel.TextButton;
import app.util.ObjectList;
import app.util.PacketBuffer;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** The exchange window's requests, the team window's members, relations and the guild's opener. */
class TeamTradeTest extends ClientHarness {

    /** A bag good dropped on the exchange sends 556 with the window's id; money 2571; 确认 and 关闭 2570. */
    @Test
    void exchangeSendsItsRequests() throws Exception {
        enterWorld();
        PacketBuffer good = new PacketBuffer();
        good.writeByte(0);
        good.writeByte(5);
        potion(good);
        server.send(515, good);
        // 1281 opens exchange window 7; that id comes back in the 556 below.
        PacketBuffer open = new PacketBuffer();
        open.writeShort(7);
        open.writeString("与路人甲交易");
        open.writeInt(0);
        open.writeInt(0);
        open.writeInt(1);
        open.writeByte(-1);
        server.send(1281, open);
        // The 515 item ends up in the player's equipment.items[0]; waiting for it ensures the drag
        // has an item to pick up.
        waitFor(() -> game.getContext().getExchangePanel().isVisible() && game.getPlayer().equipment.items[0] != null, "exchange");
        ExchangePanel panel = game.getContext().getExchangePanel();
        InventoryPanel bag = game.getContext().getInventory();
        bag.setVisibleFlag(true);
        // Move, then press on bag slot 0 at 22,312, then release over the exchange panel at 40,60.
        bag.dispatchEvent(new MouseEvent(bag, MouseEvent.MOUSE_MOVED, 0, 0, 22, 312, 0, false));
        press(bag, 22, 312, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, 40, 60, 1, false, MouseEvent.BUTTON1));
        PacketBuffer offer = server.await(556).data;
        assertEquals(0, offer.readByte(), "the bag slot");
        // 20 is the count written by potion(), and 7 is the id from the 1281 message.
        assertEquals(20, offer.readInt(), "its count");
        assertEquals(7, offer.readInt(), "the window's id");
        // Not a number: nothing is sent. The prompt's 取消 (its third child) sends no 2570.
        click(button(panel, "放入金币"));
        find(game.getPrompt(), TextInput.class).setText("abc");
        click(find(game.getPrompt(), TextButton.class));
        server.assertQuiet(2571, 300, "no amount sent for a text that is not a number");
        click(button(panel, "放入金币"));
        // Component 2 of the prompt is its cancel button. Pressing it must send nothing on 2570,
        // which the exchange uses for both confirm and close.
        click(game.getPrompt().getComponent(2));
        server.assertQuiet(2570, 300, "the prompt's 取消 is not the exchange's");
        click(button(panel, "放入金币"));
        find(game.getPrompt(), TextInput.class).setText("500");
        click(find(game.getPrompt(), TextButton.class));
        assertEquals(500, server.await(2571).data.readInt());
        click(button(panel, "确认"));
        // 确认 and 关闭 both travel on 2570, told apart by the string.
        assertEquals("confirm", server.await(2570).data.readString());
        click(button(panel, "关闭"));
        assertEquals("close", server.await(2570).data.readString());
        assertFalse(panel.isVisible());
    }

    /** Only the team channel's sender gets a row; another player's hp change adds none. */
    @Test
    void teamListsOnlyItsMembers() throws Exception {
        enterWorld();
        server.send(259, player(201, "路人甲"));
        server.send(259, player(202, "路人乙"));
        PacketBuffer chat = new PacketBuffer();
        // Sender 路人甲, a text, then -1; by the test's premise this is the team channel, so the
        // sender gets a row.
        chat.writeString("路人甲");
        chat.writeString("来了");
        chat.writeShort(-1);
        server.send(772, chat);
        // 202's change comes first and must add no row; 201's hp of 180 is the value the wait
        // looks for in row 0.
        for (int[] change : new int[][] {{202, 250}, {201, 180}}) {
            PacketBuffer hp = new PacketBuffer();
            hp.writeShort(change[0]);
            hp.writeShort(50);
            hp.writeShort(change[1]);
            server.send(275, hp);
        }
        // 201's change is sent last, so the wait on its value comes before count and names are
        // read.
        waitFor(() -> ((int[]) field(game.getContext().getTeamPanel(), "hps"))[0] == 180, "the member's hp");
        assertEquals(1, field(game.getContext().getTeamPanel(), "count"));
        assertEquals("路人甲", ((String[]) field(game.getContext().getTeamPanel(), "names"))[0]);
    }

    /** 好友 asks for the lists (559); 解除仇人 sends 561 with the type and the name. */
    @Test
    void removingAnEnemySends561() throws Exception {
        enterWorld();
        click(button(game.getContext().getNavigationBar(), "好友"));
        server.await(559);
        PacketBuffer lists = new PacketBuffer();
        lists.writeShort(0);
        // The first list is empty and the second holds one enemy; the 561 below carries type 2 for
        // that entry.
        lists.writeShort(1);
        lists.writeString("仇人丙");
        lists.writeShort(0);
        server.send(2564, lists);
        Container panel = game.getContext().getFriendPanel();
        Class<?> rowType = Class.forName("app.ui.panel.FriendRecipientRow");
        waitFor(() -> find(panel, rowType) != null, "enemy row");
        press((Component) find(panel, rowType), 5, 5, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        // y 29 falls in the menu's second row, which spans y 20 to 37 at 18 pixels a row from y 2.
        press(find(applet, PopupMenu.class), 8, 29, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        PacketBuffer removal = server.await(561).data;
        assertEquals(2, removal.readByte(), "an enemy");
        assertEquals("仇人丙", removal.readString());
    }

    /** 公会 on the bottom bar opens the guild window of a hero in a guild. */
    @Test
    void guildButtonOpensTheGuildWindow() throws Exception {
        enterWorld();
        PacketBuffer rank = new PacketBuffer();
        // 289: hero 102, guild 5, rank 2, a zero int, then the guild's name.
        rank.writeShort(102);
        rank.writeInt(5);
        rank.writeInt(2);
        rank.writeInt(0);
        rank.writeString("青龙会");
        server.send(289, rank);
        // Waiting for guildName makes sure the rank message was handled before 公会 is pressed.
        waitFor(() -> game.getPlayer().guildName != null, "the hero's guild");
        click(button(game.getContext().getNavigationBar(), "公会"));
        assertTrue(game.getContext().getEquipment().isVisible());
    }

    /** Guild tags (1809); 1810 removes the one named, though read as another string. */
    @Test
    void guildTagRemovedByName() throws Exception {
        enterWorld();
        String[] tagged = {"白虎堂", "玄武门", "白虎堂", "青龙堂"};
        for (int i = 0; i < tagged.length; ++i) {
            PacketBuffer tag = new PacketBuffer();
            tag.writeString(tagged[i]);
            // i == 2 sends 1810 naming 白虎堂; the others are 1809. Trace: 白虎堂 and 玄武门 are added, 白虎堂
            // is removed, then 青龙堂 is added, leaving 玄武门 and 青龙堂.
            server.send(i == 2 ? 1810 : 1809, tag);
        }
        Field field = GuildPanel.class.getDeclaredField("tags");
        field.setAccessible(true);
        ObjectList tags = (ObjectList) field.get(game.getContext().getEquipment());
        // 青龙堂 is sent last, so seeing it as the last tag means all four messages were handled.
        waitFor(() -> "青龙堂".equals(tags.get(tags.size() - 1)), "the last tag");
        assertEquals(2, tags.size(), "白虎堂 removed");
        assertEquals("玄武门", tags.get(0));
    }

    /** Another player (259 kind 3) at cell 14,10 with hp 300, level 10, class 2 and no looks. */
    private static PacketBuffer player(int id, String name) {
        PacketBuffer buf = new PacketBuffer();
        // Kind 3, id and name, then cell 14,10, hp 300 of 300, level 10 as a short, and four bytes
        // with the class, 2, second.
        buf.writeByte(3);
        buf.writeInt(id);
        buf.writeString(name);
        for (int v : new int[] {14, 10, 300, 300}) {
            buf.writeInt(v);
        }
        buf.writeShort(10);
        for (int v : new int[] {0, 2, 0, 0}) {
            buf.writeByte(v);
        }
        buf.writeShort(-1);
        buf.writeByte(0);
        for (int i = 0; i < 10; ++i) {
            buf.writeInt(0);
        }
        buf.writeShort(0);
        buf.writeInt(0);
        buf.writeByte(31);
        return buf;
    }

    /** Twenty potions as Item.readFrom reads a type-5 item, then the perfection byte. */
    private static void potion(PacketBuffer buf) {
        // The layout matches SocialTest's item, with count 20 and uid 7000. Unlike that helper,
        // this one writes the final byte itself, so the 515 caller appends nothing.
        buf.writeInt(1000);
        buf.writeString("金创药");
        for (int v : new int[] {0, 0, 1, 1}) {
            buf.writeInt(v);
        }
        buf.writeShort(20);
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

    private static void press(Component target, int x, int y, int mask, int button) {
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, mask, x, y, 1, button == MouseEvent.BUTTON3, button));
    }

    private static Object field(Object owner, String name) {
        // Only fields declared on the object's own runtime class are found.
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

}
