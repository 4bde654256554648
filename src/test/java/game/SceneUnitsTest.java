/*
 * Drives the client with scripted 259 unit messages and mouse events sent straight to the
 * viewport, then reads the scene's private state back by reflection. unit builds the header that
 * every kind shares, placing the unit at cell 11,9, and each test appends that kind's own fields.
 * last returns the newest element of a named scene list, or null, so waitFor can poll for a
 * message to be handled. pressOnUnit moves the pointer until the scene reports a hover node, and
 * only then presses and releases.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.model.Actor2;
import app.model.Npc;
import app.sprite.ActorSprite;
import app.sprite.CombatTag;
import app.sprite.Nameplate;
import app.sprite.SceneContext;
import app.sprite.SpriteEffect;
import app.ui.PopupMenu;
import app.ui.panel.Viewport;
import app.util.ObjectList;
import app.util.PacketBuffer;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/** Message 259 with the map effect, guild sign and resource kinds (5, 6, 7); a sign's menu; a death. */
class SceneUnitsTest extends ClientHarness {

    @Test
    void kindsFiveToSevenCarryTheirFields() throws Exception {
        enterWorld();
        // The assertion below compares the effect's sprite with SpriteEffect.sprites[2], so the
        // images must be loaded before the message is sent.
        waitFor(() -> SpriteEffect.sprites[2] != null, "effect images");
        PacketBuffer effect = unit(5, 601);
        effect.writeByte(3);
        effect.writeInt(5);
        effect.writeInt(9);
        server.send(259, effect);
        server.send(259, sign());
        PacketBuffer ore = unit(7, 701);
        ore.writeInt(2);
        ore.writeByte(1);
        ore.writeBoolean(true);
        server.send(259, ore);
        // The resource is sent last, and only its arrival is awaited before all three lists are
        // read.
        waitFor(() -> last("resources") != null, "the resource");
        // The lists are read while holding the game's monitor, so these reads do not interleave
        // with other code that locks game.
        synchronized (game) {
            SpriteEffect shown = (SpriteEffect) last("effects");
            assertEquals(601, shown.getId());
            assertSame(SpriteEffect.sprites[2], field(shown, "sprite"), "effect type 3");
            assertEquals(0, field(shown, "remainingLife"), "life 5 of 9: no delay");
            // The kind-6 sign lands in heroSprites, wrapped in a CombatTag; its Npc carries the
            // values that sign() wrote.
            Npc npc = (Npc) ((CombatTag) last("heroSprites")).getInfo();
            assertEquals("800/1000 4 2", npc.hp + "/" + npc.maxHp + " " + npc.colorIndex + " " + npc.frame);
            Actor2 res = ((Nameplate) last("resources")).getActor();
            assertEquals("2 1", res.toolType + " " + res.spriteIndex);
            assertTrue(res.isLocal);
        }
    }

    /** A hero of no guild right-clicks a guild sign, then its name in the target bar: the menu opens. */
    @Test
    void guildlessHeroGetsTheSignMenu() throws Exception {
        enterWorld();
        server.send(259, sign());
        waitFor(() -> last("heroSprites") != null, "the sign");
        pressOnUnit(InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        // The right press makes the sign the scene's target. The next press is on the target bar,
        // at half the viewport's width and y 17, with the popup-trigger flag set.
        waitFor(() -> field(game.getScene(), "target") == last("heroSprites"), "the sign targeted");
        Viewport view = game.getViewport();
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
                view.getWidth() / 2, 17, 1, true, MouseEvent.BUTTON3));
        PopupMenu menu = find(applet, PopupMenu.class);
        assertTrue(menu != null && menu.isVisible(), "the guild menu");
    }

    /** The hero attacks a monster; another player's death (288) leaves the attack going. */
    @Test
    void anotherPlayersDeathKeepsTheAttack() throws Exception {
        enterWorld();
        PacketBuffer monster = unit(1, 301);
        monster.writeInt(100);
        monster.writeInt(100);
        monster.writeShort(3);
        monster.writeByte(0);
        monster.writeShort(1);
        monster.writeBytes(new byte[3]);
        server.send(259, monster);
        waitFor(() -> last("monsters") != null, "the monster");
        pressOnUnit(InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        // targetMode 1 is the attack started by the left press on the monster; the rest of the
        // test checks that it survives the death.
        waitFor(() -> field(game.getScene(), "targetMode").equals(1), "the attack");
        server.send(259, LooksTest.player(201));
        waitFor(() -> last("players") != null, "the player");
        PacketBuffer death = new PacketBuffer();
        // 288 names player 201, not the monster; the test expects the target and targetMode to
        // stay unchanged.
        death.writeShort(201);
        death.writeBoolean(false);
        server.send(288, death);
        waitFor(() -> ((ActorSprite) last("players")).getBaseValue() == 0, "his death");
        assertEquals(1, field(game.getScene(), "targetMode"), "still attacking");
        assertEquals(last("monsters"), field(game.getScene(), "target"));
    }

    /** Points at the unit at cell 11,9 until it is under the pointer, then presses there. */
    void pressOnUnit(int mask, int button) throws InterruptedException {
        Viewport view = game.getViewport();
        Object world = field(game.getScene(), "world");
        // The move is re-sent on each poll until a hover node appears; 460,260 is the point these
        // tests use for the unit at cell 11,9.
        waitFor(() -> {
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 460, 260, 0, false));
            return ((SceneContext) world).getHoverNode() != null;
        }, "the unit under the pointer");
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, mask, 460, 260, 1, false, button));
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, 460, 260, 1, false, button));
    }

    /** A sign of guild 1 (259, kind 6): life 800 of 1000, colour 4, frame 2. */
    static PacketBuffer sign() {
        // Kind 6 with id 50000012. After the header come life, maximum life, guild 1, a zero byte,
        // colour and frame.
        PacketBuffer sign = unit(6, 50000012);
        sign.writeInt(800);
        sign.writeInt(1000);
        sign.writeShort(1);
        sign.writeByte(0);
        sign.writeByte(4);
        sign.writeByte(2);
        return sign;
    }

    static PacketBuffer unit(int kind, int id) {
        // The header in message order: kind byte, id, name, then the cell as two ints. Callers
        // append the rest.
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
        // An empty list yields null, which the waitFor conditions treat as not yet arrived.
        return items.size() == 0 ? null : items.get(items.size() - 1);
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, so a field declared in a
            // superclass is not found and surfaces as an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
