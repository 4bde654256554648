/*
 * Teaches a skill with 529, places monster 301 at cell 14,10 with 259 and casts with 530. It then
 * polls the scene controller's private effects list until exactly one effect sits at the monster's
 * cell.
 */
package game;

import app.control.SceneController;
import app.sprite.SceneNode;
import app.util.ObjectList;
import app.util.PacketBuffer;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class SkillEffectTest extends ClientHarness {

    /**
     * A learned skill (529) cast on the monster 301 at 14,10 (530: i16 skill index, u8 effect
     * type, i16 target id) plays its effect at the monster's cell, not the hero's (12,10).
     */
    @Test
    void castShowsEffectOnTarget() throws Exception {
        enterWorld();
        PacketBuffer skill = new PacketBuffer();
        skill.writeByte(1);
        skill.writeInt(1);
        skill.writeString("烈火剑");
        skill.writeShort(1);
        skill.writeInt(0);
        skill.writeInt(100);
        skill.writeByte(1);
        skill.writeShort(20);
        skill.writeInt(3000);
        skill.writeString("");
        skill.writeInt(1001);
        skill.writeByte(1);
        skill.writeByte(3);
        server.send(529, skill);
        PacketBuffer monster = new PacketBuffer();
        monster.writeByte(1);
        monster.writeInt(301);
        monster.writeString("稻草人");
        monster.writeInt(14);
        monster.writeInt(10);
        monster.writeInt(100);
        monster.writeInt(100);
        monster.writeShort(3);
        monster.writeByte(0);
        monster.writeShort(1);
        monster.writeBytes(new byte[3]);
        server.send(259, monster);
        PacketBuffer cast = new PacketBuffer();
        cast.writeShort(0);
        cast.writeByte(3);
        cast.writeShort(301);
        server.send(530, cast);
        // The list object is fetched once by reflection; the poll below rereads that same object.
        Field field = SceneController.class.getDeclaredField("effects");
        field.setAccessible(true);
        ObjectList effects = (ObjectList) field.get(game.getScene());
        // Expected centre: 14 * 40 + 20 = 580 and 10 * 30 + 16 = 316. The hero's cell 12,10 would
        // give x 500, so the x check tells the two cells apart.
        waitFor(() -> effects.size() == 1 && ((SceneNode) effects.get(0)).getPixelX() == 14 * 40 + 20
                && ((SceneNode) effects.get(0)).getPixelY() == 10 * 30 + 16, "effect at the monster's cell");
    }
}
