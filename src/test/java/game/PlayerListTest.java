package game;

import app.ui.panel.PlayerTable;
import app.util.PacketBuffer;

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
        waitFor(() -> table.getComponentCount() == 2 && shows(table, "青云") && !shows(table, "明月"), "one row");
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
