package game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.ui.Widget;
import app.ui.panel.ItemTooltip;
import app.util.PacketBuffer;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The hero's bars and avatar, the buff bar, and the rank window's place. */
class HudTest extends ClientHarness {

    /** The bars under the top bar follow the hero's hp (517). */
    @Test
    void barsFollowTheHero() throws Exception {
        enterWorld();
        Widget bars = game.getContext().getProfileBars();
        assertEquals(42, bars.getY());
        PacketBuffer hp = new PacketBuffer();
        hp.writeShort(290);
        server.send(517, hp);
        waitFor(() -> "290/320".equals(field(bars, "primaryLabel")), "hp label 290/320");
    }

    /** The bars ask for the own profile (1935); its PNG is read at the cursor and shown. */
    @Test
    void avatarIsRead() throws Exception {
        enterWorld();
        server.await(1935);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        PacketBuffer profile = new PacketBuffer();
        profile.writeByte(2);
        profile.writeInt(1);
        profile.writeInt(0);
        profile.writeInt(png.size());
        profile.writeBytes(png.toByteArray());
        server.send(1935, profile);
        waitFor(() -> PlayerProfileClient.avatarStateText(2).equals(PlayerProfileClient.status(game)), "avatar read");
    }

    /** A state (559 type 27) sizes the buff bar to one icon; its tooltip names the state. */
    @Test
    void stateShowsOnTheBuffBar() throws Exception {
        enterWorld();
        PacketBuffer state = new PacketBuffer();
        state.writeByte(27);
        state.writeShort(30);
        server.send(559, state);
        Widget bar = game.getContext().getBuffBar();
        waitFor(() -> bar.getWidth() == 26, "one icon");
        bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
        assertEquals("附加属性27：30", ((String[]) field(ItemTooltip.shared(), "lines"))[0]);
    }

    /** 战力榜 (2565 type 14) opens below the top bar, in front of the other windows. */
    @Test
    void rankOpensInFront() throws Exception {
        enterWorld();
        PacketBuffer rank = new PacketBuffer();
        rank.writeShort(14);
        rank.writeShort(0);
        rank.writeLong(0);
        server.send(2565, rank);
        waitFor(() -> game.getContext().getRankPanel().isVisible()
                && game.getContext().getComponent(0) == game.getContext().getRankPanel(), "rank in front");
        assertEquals(40, game.getContext().getRankPanel().getY());
    }

    /** Repaints asked for at once by several threads all wait for the render thread. */
    @Test
    void repaintsFromManyThreadsAreAllKept() throws Exception {
        app.ui.RootPane pane = new app.ui.RootPane();
        pane.setSize(1600, 1600);
        // The size's own repaint is taken as the render thread would take it.
        ((java.awt.Rectangle[]) field(pane, "dirtyRegions"))[0].setSize(0, 0);
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; ++t) {
            int row = t;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 300; ++i) {
                    pane.repaint(0L, i * 4, row * 4, 1, 1);
                }
            });
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        int kept = 0;
        for (java.awt.Rectangle region : (java.awt.Rectangle[]) field(pane, "dirtyRegions")) {
            kept += region.isEmpty() ? 0 : 1;
        }
        assertEquals(threads.length * 300, kept, "every separate repaint is kept");
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
