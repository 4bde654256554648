/*
 * Plays one jar round. A phase-1 STATUS with one preview potion opens JarPanel, and the panel's
 * first component, the close control, stays disabled while it spins. After the 4000 ms spin the
 * client must send FINISH carrying the nonce 77 that STATUS gave. A phase-2 STATUS with one result
 * then enables closing.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.util.PacketBuffer;
import java.awt.Component;
import org.junit.jupiter.api.Test;

/** The jar message opens the jar window: it spins, sends FINISH with the nonce, shows the result. */
class JarTest extends ClientHarness {

    @Test
    void jarSpinsFinishesAndShowsTheResult() throws Exception {
        enterWorld();
        server.send(JarPanel.STATUS, jar(1, 0));
        waitFor(() -> find(game.getContext(), JarPanel.class) != null, "the jar window");
        JarPanel panel = find(game.getContext(), JarPanel.class);
        Component close = panel.getComponent(0);
        waitFor(() -> panel.isVisible(), "the jar window shown");
        assertFalse(close.isEnabled(), "no closing while it spins");
        // The spin lasts the message's 4000 ms.
        assertEquals(77, server.poll(JarPanel.FINISH, 8000).data.readInt(), "FINISH names the nonce");
        server.send(JarPanel.STATUS, jar(2, 1));
        waitFor(close::isEnabled, "the result shown");
    }

    /** Nonce 77, the phase, message, 4000 ms, previews (one potion in phase 1), the results. */
    private static PacketBuffer jar(int phase, int results) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeInt(77);
        buf.writeInt(phase);
        buf.writeString("");
        buf.writeInt(4000);
        // Counts prefix their entries, so a potion is written only when its count is 1: one
        // preview in phase 1, one result when results is 1.
        buf.writeInt(phase == 1 ? 1 : 0);
        if (phase == 1) {
            potion(buf);
        }
        buf.writeInt(results);
        if (results == 1) {
            potion(buf);
        }
        return buf;
    }

    private static void potion(PacketBuffer buf) {
        buf.writeInt(5);
        buf.writeInt(1000);
        buf.writeString("金创药");
        for (int v : new int[] {0, 0, 1, 1}) {
            buf.writeInt(v);
        }
        buf.writeShort(1);
        buf.writeShort(99);
        buf.writeByte(0);
        buf.writeByte(1);
        buf.writeLong(7000);
        buf.writeByte(1);
        buf.writeString("");
        buf.writeByte(31);
        buf.writeInt(50);
    }
}
