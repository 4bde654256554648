package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.model.Actor2;
import app.model.Npc;
import app.sprite.CombatTag;
import app.sprite.Nameplate;
import app.sprite.SpriteEffect;
import app.util.ObjectList;
import app.util.PacketBuffer;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** Message 259 with the map effect, guild sign and resource kinds (5, 6, 7). */
class SceneUnitsTest extends ClientHarness {

    @Test
    void kindsFiveToSevenCarryTheirFields() throws Exception {
        enterWorld();
        waitFor(() -> SpriteEffect.sprites[2] != null, "effect images");
        PacketBuffer effect = unit(5, 601);
        effect.writeByte(3);
        effect.writeInt(5);
        effect.writeInt(9);
        server.send(259, effect);
        PacketBuffer sign = unit(6, 50000012);
        sign.writeInt(800);
        sign.writeInt(1000);
        sign.writeShort(1);
        sign.writeByte(0);
        sign.writeByte(4);
        sign.writeByte(2);
        server.send(259, sign);
        PacketBuffer ore = unit(7, 701);
        ore.writeInt(2);
        ore.writeByte(1);
        ore.writeBoolean(true);
        server.send(259, ore);
        waitFor(() -> last("resources") != null, "the resource");
        synchronized (game) {
            SpriteEffect shown = (SpriteEffect) last("effects");
            assertEquals(601, shown.getId());
            assertSame(SpriteEffect.sprites[2], field(shown, "sprite"), "effect type 3");
            assertEquals(0, field(shown, "remainingLife"), "life 5 of 9: no delay");
            Npc npc = (Npc) ((CombatTag) last("heroSprites")).getInfo();
            assertEquals("800/1000 4 2", npc.hp + "/" + npc.maxHp + " " + npc.colorIndex + " " + npc.frame);
            Actor2 res = ((Nameplate) last("resources")).getActor();
            assertEquals("2 1", res.toolType + " " + res.spriteIndex);
            assertTrue(res.isLocal);
        }
    }

    static PacketBuffer unit(int kind, int id) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeByte(kind);
        buf.writeInt(id);
        buf.writeString("单位");
        buf.writeInt(11);
        buf.writeInt(9);
        return buf;
    }

    Object last(String list) {
        ObjectList items = (ObjectList) field(game.getScene(), list);
        return items.size() == 0 ? null : items.get(items.size() - 1);
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
