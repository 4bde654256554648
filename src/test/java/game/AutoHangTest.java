package game;

import app.equipment.Item;
import app.equipment.Weapon;
import app.model.Hero;
import app.sprite.UnitSprite;
import app.ui.panel.ActionButton;
import app.ui.panel.Viewport;
import app.util.PacketBuffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoHangTest extends ClientHarness {
    @TempDir
    Path home;
    String savedHome;

    /** The auto-hang settings file lives under user.home. */
    @BeforeEach
    void ownHome() {
        savedHome = System.getProperty("user.home");
        // Saved settings go to a temporary home, put back after each test.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    /**
     * The saved auto skill outlives a start before the skills (527) come; the hang then casts it
     * (268), and after the cast (530) waits out its 1.5 s cool time without trying again (no
     * "技能冷却中" banner on the hero).
     */
    @Test
    void savedSkillCastOncePerCoolDown() throws Exception {
        // Set before entering, so the skill is saved before the skills list arrives.
        AutoHang.nativeSetAutoSkill(game, 1);
        enterWorld();
        AutoHangInline bar = find(game.getContext(), AutoHangInline.class);
        click(find(bar, ActionButton.class));
        sendSkillAndMonster();
        // Once they have come, the slot holds the skill: hovered, it is the tooltip's.
        MouseEvent hover = new MouseEvent(bar, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false);
        // Hovered again on every try, since the slot fills only after the skills arrive.
        waitFor(() -> {
            bar.dispatchEvent(hover);
            return bar.getDragData() != null;
        }, "skill in the slot");
        server.await(268);
        PacketBuffer cast = new PacketBuffer();
        cast.writeShort(0);
        cast.writeByte(3);
        // 301 is the monster's id from the 259 message.
        cast.writeShort(301);
        server.send(530, cast);
        // 1200 ms falls inside the 1.5 s cool time set at 1500.
        server.assertQuiet(268, 1200, "cast again within the cool time");
        // The banner is private and read by reflection; null means no refused cast was shown.
        Field banner = UnitSprite.class.getDeclaredField("banner");
        banner.setAccessible(true);
        assertNull(banner.get(game.getScene().getHero()), "a refused cast's banner");
        // Once the cool time is over, the hang casts again.
        server.await(268);
    }

    /**
     * Keys bound (528) before the skills come: the 559 after the late skills (527) binds key 1
     * again, and the key casts (268) on the monster under the pointer.
     */
    @Test
    void keyCastsSkillThatCameAfterEntry() throws Exception {
        enterWorld();
        PacketBuffer shortcuts = new PacketBuffer();
        for (int i = 0; i < 12; ++i) {
            // Only the first of the 12 entries is filled (2, 1); the rest are empty.
            shortcuts.writeShort(i == 0 ? 2 : 0);
            shortcuts.writeInt(i == 0 ? 1 : 0);
        }
        server.send(528, shortcuts);
        sendSkillAndMonster();
        PacketBuffer bonus = new PacketBuffer();
        bonus.writeByte(26);
        bonus.writeShort(0);
        server.send(559, bonus);
        // Pointing at the monster (cell 13,10: map pixel 540,300, the view's once it has its
        // size) and pressing 1, until the view has settled and the cast goes out.
        Viewport view = game.getViewport();
        Message cast = null;
        // Up to 25 tries of 200 ms each, about 5 s.
        for (int i = 0; i < 25 && cast == null; ++i) {
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, 540, 300, 0, false));
            view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_1, '1'));
            cast = server.poll(268, 200);
        }
        assertNotNull(cast, "key 1 casts");
        // 1001 is the id written into the skill record.
        assertEquals(1001, cast.data.readInt(), "skill 1's id");
        assertEquals(301, cast.data.readInt(), "on the monster");
    }

    /** The skill 烈火剑 (527, cool time 1.5 s) and the monster 稻草人 (259) beside the hero. */
    private void sendSkillAndMonster() throws Exception {
        PacketBuffer skills = new PacketBuffer();
        skills.writeByte(1);
        skills.writeByte(1);
        skills.writeInt(1);
        skills.writeString("烈火剑");
        skills.writeShort(1);
        skills.writeInt(0);
        skills.writeInt(100);
        skills.writeByte(1);
        skills.writeShort(0);
        // The cool time in milliseconds: 1.5 s.
        skills.writeInt(1500);
        skills.writeString("");
        skills.writeInt(1001);
        skills.writeByte(1);
        skills.writeByte(3);
        server.send(527, skills);
        PacketBuffer monster = new PacketBuffer();
        monster.writeByte(1);
        monster.writeInt(301);
        monster.writeString("稻草人");
        // Cell 13,10: the monster under the pointer at 540,300.
        monster.writeInt(13);
        monster.writeInt(10);
        monster.writeInt(100);
        monster.writeInt(100);
        monster.writeShort(3);
        monster.writeByte(0);
        monster.writeShort(1);
        monster.writeBytes(new byte[3]);
        server.send(259, monster);
    }

    /**
     * A rebirth (525) adds the worn helmet's gem (life +100, quality 1) to the hero for good:
     * 100 x 0.3 x 1.15 = 34 life, in the recomputed stats.
     */
    @Test
    void rebirthInheritsWornGems() throws Exception {
        enterWorld();
        Hero hero = game.getPlayer();
        Weapon helmet = new Weapon();
        // Item.durability (Weapon has its own) makes a worn item usable.
        ((Item) helmet).durability = 100;
        helmet.quality = 1;
        PacketBuffer gem = new PacketBuffer();
        gem.writeByte(1);
        gem.writeInt(7001);
        gem.writeByte(1);
        gem.writeByte(10);
        gem.writeInt(100);
        gem.writeBytes(new byte[15]);
        gem.writeByte(100);
        // Wraps the whole backing array, so reading starts at byte 0.
        GemClient.readNetwork(helmet, new PacketBuffer(gem.data()));
        int before;
        // The hero is changed and read under the game's lock, so before matches one refresh.
        synchronized (game) {
            hero.equipment.secondaryWeapon = helmet;
            hero.refresh();
            before = hero.maxHp;
        }
        PacketBuffer rebirth = new PacketBuffer();
        rebirth.writeByte(1);
        server.send(525, rebirth);
        // 100 x 0.3 x 1.15 = 34.5, counted as 34, so maxHp rises by exactly 34.
        waitFor(() -> hero.rebirth == 1 && hero.inheritedLife == 34 && hero.maxHp == before + 34, "life inherited");
    }
}
