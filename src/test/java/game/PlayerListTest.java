/*
 * Checks that each 2567 message rebuilds the GM player table rather than adding to it. Two names
 * give three components and a later single name gives two, so the table holds one component
 * besides its rows. A right press on the remaining row opens a PopupMenu. A left press on its
 * first entry must show the whisper channel in the chat panel. list() writes a count, then one
 * fixed record per name.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.ui.PopupMenu;
import app.ui.panel.PlayerTable;
import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/** The GM player list (message 2567) fills PlayerTable with one PlayerRow per record. */
class PlayerListTest extends ClientHarness {

    @Test
    void listMessageFillsTheTableAndReplacesOldRows() throws Exception {
        enterWorld();
        server.send(2567, list("明月", "流星"));
        PlayerTable table = game.getContext().getPlayerListPanel();
        waitFor(() -> table.getComponentCount() == 3 && shows(table, "明月") && shows(table, "流星"), "two rows");
        server.send(2567, list("青云"));
        // The old name must be gone as well as the new one shown, or rows would only be appended.
        waitFor(() -> table.getComponentCount() == 2 && shows(table, "青云") && !shows(table, "明月"), "one row");
        // A row's menu shows 密语, which starts a whisper to the player.
        Component row = table.getComponent(1);
        // The true argument marks the press as a popup trigger, which opens the row's menu.
        row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true,
                MouseEvent.BUTTON3));
        Component menu = find(applet, PopupMenu.class);
        assertNotNull(menu, "the row's menu");
        // A press at (8,11) falls in the menu's first entry, 密语.
        menu.dispatchEvent(new MouseEvent(menu, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 8, 11, 1,
                false, MouseEvent.BUTTON1));
        waitFor(() -> game.getContext().getChatPanel().getChannels().getChannel("whisper").isVisible(), "whisper tab");
    }

    static PacketBuffer list(String... names) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeShort(names.length);
        for (String name : names) {
            buf.writeInt(200);
            buf.writeString(name);
            buf.writeString("acct");
            buf.writeInt(1230000000);
            buf.writeShort(40);
            buf.writeInt(3);
            buf.writeShort(1);
        }
        return buf;
    }
}
