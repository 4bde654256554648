/*
 * Checks how the hero's attributes change. A 518 grants two free points; pressing the panel's
 * third component must send 518 naming stat 2 and move one point into dexterity, from 5 to 6. A
 * ring worn through 515 and 552 must make hit 5 + 3 and evade 5 + 2.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.model.Hero;
import app.util.PacketBuffer;

import java.awt.Container;

import org.junit.jupiter.api.Test;

class HeroAttributesTest extends ClientHarness {

    @Test
    void plusSpendsAFreePoint() throws Exception {
        enterWorld();
        Hero hero = game.getPlayer();
        PacketBuffer points = new PacketBuffer();
        points.writeShort(2);
        server.send(518, points);
        waitFor(() -> hero.points == 2, "free points");
        Container panel = game.getContext().getAttributePanel();
        click(panel.getComponent(2)); // the "+" beside 敏捷
        assertEquals(2, server.await(518).data.readByte(), "518 names dexterity");
        // These are asserted right after the sent 518 is read, with no reply from the server, so
        // the client applies the point itself.
        assertEquals(6, hero.dexterity);
        assertEquals(1, hero.points);
    }

    @Test
    void hitAndEvadeComeFromTheWornRing() throws Exception {
        enterWorld();
        Hero hero = game.getPlayer();
        PacketBuffer ring = new PacketBuffer();
        ring.writeByte(0); // bag slot
        ring.writeByte(3); // jewellery
        ring.writeInt(5002);
        ring.writeString("银戒指");
        ring.writeInt(50); // durability: only usable items count
        // The zero blocks leave every other stat at 0, so only the two ints written below change
        // hit and evade.
        ring.writeBytes(new byte[27]);
        ring.writeString("");
        ring.writeByte(3); // a ring
        ring.writeBytes(new byte[27]);
        ring.writeInt(3); // 命中
        ring.writeInt(2); // 闪避
        ring.writeBytes(new byte[8]);
        server.send(515, ring);
        server.send(552, new PacketBuffer(new byte[2])); // wear bag slot 0
        waitFor(() -> hero.hit == 5 + 3 && hero.evade == 5 + 2, "dexterity 5 and the ring's hit and evade");
    }
}
