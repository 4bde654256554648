package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ui.TextInput;
import app.ui.panel.InventoryPanel;
import app.ui.panel.TextButton;
import app.ui.panel.TextPrompt;
import app.util.PacketBuffer;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

/** The bag asks before an item leaves it; the modal text prompt. */
class BagConfirmTest extends ClientHarness {

    /** A pet token dropped on the world: 取消 sends nothing, 确定 releases it (1927) by its slot. */
    @Test
    void tokenDropAsksThenReleasesTheSlotAskedAbout() throws Exception {
        enterWorld();
        server.send(515, item(0, 31, 1000, 20));
        server.send(515, item(1, 42, 1334000102, 1));
        InventoryPanel bag = game.getContext().getInventory();
        waitFor(() -> game.getPlayer().equipment.items[1] != null, "token in the bag");
        for (String answer : new String[] {"取消", "确定"}) {
            // A press on slot 1 starts the drag; released over the bare world, the world view takes it.
            bag.dispatchEvent(new MouseEvent(bag, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 312, 1, false,
                    MouseEvent.BUTTON1));
            game.getViewport().dispatchEvent(new MouseEvent(game.getViewport(), MouseEvent.MOUSE_RELEASED, 0, 0,
                    600, 400, 1, false, MouseEvent.BUTTON1));
            // The mouse then passes over slot 0: the answer still acts on slot 1.
            bag.dispatchEvent(new MouseEvent(bag, MouseEvent.MOUSE_MOVED, 0, 0, 22, 312, 0, false));
            click(textButton(game.getNotifier(), answer));
            if (answer.equals("取消")) {
                server.assertQuiet(1927, 500, "a cancelled drop sends nothing");
            }
        }
        assertEquals(1, server.await(1927).data.readInt(), "the token's slot is released");
    }

    /** The token's tooltip asks for its detail (1915) by the whole id, as do pet skills (1921). */
    @Test
    void detailRequestsCarryTheWholeId() throws Exception {
        enterWorld();
        server.send(515, item(1, 42, 1334000102, 1));
        InventoryPanel bag = game.getContext().getInventory();
        waitFor(() -> game.getPlayer().equipment.items[1] != null, "token in the bag");
        bag.dispatchEvent(new MouseEvent(bag, MouseEvent.MOUSE_MOVED, 0, 0, 50, 312, 0, false));
        assertEquals(9001, server.await(1915).data.readInt(), "the token's id");
        PetClient.requestSkillDetail(game, 99000601);
        assertEquals(99000601, server.await(1921).data.readInt(), "the skill's id");
    }

    /** A modal prompt covers its parent and wraps its message above the input. */
    @Test
    void modalPromptCoversTheWindowAndWrapsItsMessage() throws Exception {
        TextPrompt prompt = game.getPrompt();
        prompt.open("确定放生【大老鼠】吗？放生后无法找回。请输入角色保护密码，没有密码请输入delete：", "c", null,
                "大老鼠", true);
        assertEquals(prompt.getParent().getSize(), prompt.getSize(), "modal covers the window");
        TextInput input = find(prompt, TextInput.class);
        assertEquals("大老鼠", input.getText());
        // One line would put the input at half the height less 13: more lines put it lower.
        assertTrue(input.getY() > prompt.getHeight() / 2 - 13, "the message wrapped above the input");
    }

    /**
     * The prompt's 取消 reaches its owner: a pet rename cancelled gives the input back its limit,
     * so a 20-character 放生 password goes out whole (1906).
     */
    @Test
    void cancelledRenameLeavesLaterPromptsUnlimited() throws Exception {
        enterWorld();
        server.send(1901, pet());
        waitFor(() -> !PetClient.pets(game).isEmpty(), "the pet");
        TextPrompt prompt = game.getPrompt();
        // What the pet window's 改名 and 放生 do with the selected pet (slot 0).
        PetRenamePanel.show(game, 0);
        waitFor(prompt::isVisible, "the rename prompt");
        java.awt.EventQueue.invokeAndWait(() -> { });
        click(textButton(prompt, "取消"));
        PetReleasePrompt.handle(game, 0, new java.awt.event.ActionEvent(this, 1001, "release"));
        TextInput input = find(prompt, TextInput.class);
        input.setText("");
        String password = "abcdefghijklmnopqrst";
        for (char c : password.toCharArray()) {
            input.dispatchEvent(new java.awt.event.KeyEvent(input, java.awt.event.KeyEvent.KEY_TYPED, 0, 0,
                    java.awt.event.KeyEvent.VK_UNDEFINED, c));
        }
        click(textButton(prompt, "确定"));
        PacketBuffer release = server.await(1906).data;
        assertEquals(0, release.readInt(), "the pet's slot");
        assertEquals(password, release.readString(), "the whole password");
    }

    /** 1901: one pet in slot 0, 大老鼠, resting and unlocked (PetClient.readPet's fields in order). */
    private static PacketBuffer pet() {
        PacketBuffer buf = new PacketBuffer();
        buf.writeByte(1);
        buf.writeByte(0);
        buf.writeInt(501);
        buf.writeInt(60000101);
        buf.writeString("大老鼠");
        buf.writeShort(10);
        buf.writeInt(50);
        buf.writeInt(100);
        buf.writeByte(0);
        buf.writeInt(1200);
        for (int i = 0; i < 11; ++i) {
            buf.writeShort(10);
        }
        for (int i = 0; i < 5; ++i) {
            buf.writeInt(50);
        }
        for (int v : new int[] {1, 0, 2}) {
            buf.writeByte(v);
        }
        buf.writeInt(500);
        buf.writeBytes(new byte[3]);
        buf.writeShort(1);
        buf.writeShort(100);
        for (int i = 0; i < 6; ++i) {
            buf.writeInt(10);
        }
        for (int i = 0; i < 6; ++i) {
            buf.writeInt(0);
            buf.writeString("");
            buf.writeByte(0);
        }
        return buf;
    }

    /** 515: slot, type 5, the item (count as given), subtype, data 9001, perfection. */
    private static PacketBuffer item(int slot, int subType, int id, int count) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeByte(slot);
        buf.writeByte(5);
        buf.writeInt(id);
        buf.writeString("物品" + slot);
        for (int v : new int[] {0, 0, 1, 1}) {
            buf.writeInt(v);
        }
        buf.writeShort(count);
        buf.writeShort(99);
        buf.writeByte(0);
        buf.writeByte(1);
        buf.writeLong(7000 + slot);
        buf.writeByte(1);
        buf.writeString("");
        buf.writeByte(subType);
        buf.writeInt(9001);
        buf.writeByte(0);
        return buf;
    }

    static Component textButton(Container root, String text) throws Exception {
        java.lang.reflect.Field label = TextButton.class.getDeclaredField("text");
        label.setAccessible(true);
        for (Component c : root.getComponents()) {
            if (c instanceof TextButton && text.equals(label.get(c))) {
                return c;
            }
            if (c instanceof Container) {
                try {
                    return textButton((Container) c, text);
                } catch (AssertionError e) {
                    // not in this child
                }
            }
        }
        throw new AssertionError(text);
    }
}
