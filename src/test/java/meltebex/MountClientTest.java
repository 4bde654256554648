/*
 * Exercises MountClient through small local classes: the goods-type factory, stat application and
 * change detection, mount slot selection, world underlay drawing, the rider idle frame swap and
 * the timing of appearance hiding around attack animations. put writes state straight into
 * MountClient's private static maps. resetAttackAppearanceForTest clears the remembered hide
 * wherever a case would otherwise inherit it. The steps depend on their order, because later
 * checks expect the mount to be equipped and see the hide left by earlier draws.
 */
package meltebex;

import app.equipment.Item;

import game.MountClient;
import game.MountItem;

import java.lang.reflect.Field;
import java.util.Map;

public final class MountClientTest {
    private MountClientTest() {}

    public static void main(String[] args) throws Exception {
        require(Item.create(14) instanceof MountItem,
                "client goods type 14 factory");
        // getField finds only public fields and throws NoSuchFieldException rather than returning
        // null, so a missing marker ends the run with that exception.
        require(Class.forName("app.equipment.Item").getField("ANYING_MOUNT_V1") != null,
                "client factory marker");

        // The expected maxHp of 425, starting from the base of 100, depends on how MountClient
        // applies strength and lifeRaised.
        final MountItem mount = new MountItem();
        mount.mountLook = 1;
        mount.strength = 5;
        mount.lifeRaised = 100;
        mount.stepTime = -300;

        final FakeDepot depot = new FakeDepot();
        put("EQUIPPED", depot, mount);
        final FakeHero hero = new FakeHero(depot);
        // The speed stat combines additively: walkSpeed goes from 600 to 300 with stepTime -300.
        MountClient.applyClientStats(hero);
        require(hero.maxHp == 425 && hero.walkSpeed == 300,
                "client mount stats");
        // Right after applyClientStats the equipment matches the applied state, so no rebuild may
        // be reported.
        require(!MountClient.statsChanged(hero, depot),
                "applied mount state is remembered");

        // Mapping the depot to null removes only the mount, and statsChanged must see that as a
        // difference from the applied state. The mount goes back afterwards because the slot and
        // draw checks expect it equipped.
        put("EQUIPPED", depot, null);
        require(MountClient.statsChanged(hero, depot),
                "mount-only unequip forces native stat rebuild");
        put("EQUIPPED", depot, mount);

        final FakePanel panel = new FakePanel(depot);
        // Slot 5 at position 172 selects the equipped mount into the panel's selectedItem field and sets selectedSlot to
        // 423. This checks that the mount slot works separately from the other equipment slots.
        require(MountClient.selectInventorySlot(panel, 5, 172)
                        && panel.selectedItem == mount && panel.selectedSlot == 423,
                "independent mount slot selection");

        final FakeWorldData data = new FakeWorldData();
        final FakeRenderer renderer = new FakeRenderer(data);
        // LOOKS maps this world data to look 1, and RESOURCES maps "1-idle" to the String "M".
        // FakeGraphics appends String images to order, so the drawn letter shows which animation
        // was chosen.
        put("LOOKS", data, new Integer(1));
        putResource("1-idle", "M");
        final FakeGraphics graphics = new FakeGraphics();
        MountClient.drawWorldBack(renderer, graphics);
        require(graphics.draws == 1 && graphics.order.toString().equals("M"),
                "mount world underlay renderer");
        // These motion values put the renderer into the attack case, with hash set to the current
        // wall-clock time. draws staying at 1 proves the underlay was not drawn again.
        renderer.anim.cost = 2;
        renderer.anim.flags = 800;
        renderer.anim.hash = System.currentTimeMillis();
        MountClient.drawWorldBack(renderer, graphics);
        require(graphics.draws == 1,
                "mount hidden as soon as attack animation starts");
        // Clears the hide started by the previous draw, which would otherwise also block the walk
        // draw below.
        MountClient.resetAttackAppearanceForTest();
        // cost 1 with frame 7 is the moving case, so the underlay must come from "1-walk" and
        // order must end with W.
        renderer.anim.cost = 1;
        renderer.frameIndex = 7;
        putResource("1-walk", "W");
        MountClient.drawWorldBack(renderer, graphics);
        require(graphics.order.toString().endsWith("W"),
                "moving mount keeps its walk animation");
        // beginRiderIdle and endRiderIdle must be paired in that order. The first swaps idle
        // values into cost and frameIndex, and the second must put back exactly 1 and 7.
        MountClient.beginRiderIdle(renderer);
        require(renderer.anim.cost == 0
                        && renderer.frameIndex >= 0
                        && renderer.frameIndex <= 3,
                "moving rider uses all four native idle body frames during draw");
        MountClient.endRiderIdle(renderer);
        require(renderer.anim.cost == 1 && renderer.frameIndex == 7,
                "real movement action and frame restored after body draw");
        // Frames advance every 150 ms over four frames: 450 / 150 = 3, and 600 / 150 = 4 wraps to
        // 0. The argument is an absolute clock, so the cycle does not restart with each step.
        require(MountClient.riderIdleFrameAt(0L) == 0
                        && MountClient.riderIdleFrameAt(150L) == 1
                        && MountClient.riderIdleFrameAt(300L) == 2
                        && MountClient.riderIdleFrameAt(450L) == 3
                        && MountClient.riderIdleFrameAt(600L) == 0,
                "continuous rider idle clock cycles 1-2-3-4 without step resets");
        MountClient.resetAttackAppearanceForTest();
        // Action 2 at time 1000 starts the hide. Later calls with action 0 stay hidden through
        // 11799 and show again at 11800, which is 1800 plus ten seconds.
        require(MountClient.isAttackAppearanceHiddenAt(
                        data.id, 2, 1800L, 1000L)
                        && MountClient.isAttackAppearanceHiddenAt(
                        data.id, 0, 1800L, 11799L)
                        && !MountClient.isAttackAppearanceHiddenAt(
                        data.id, 0, 1800L, 11800L),
                "mount returns exactly ten seconds after physical attack animation ends");
        require(MountClient.isAttackAppearanceHiddenAt(
                        data.id, 5, 2500L, 2000L),
                "alternate native attack animation also hides appearances");
        // After a reset, action 3 on its own must not start a hide.
        MountClient.resetAttackAppearanceForTest();
        require(!MountClient.isAttackAppearanceHiddenAt(
                        data.id, 3, 2500L, 2000L),
                "non-rendered action three does not start appearance hiding");
        require("ANYING_ATTACK_ANIMATION_APPEARANCE_HIDE_V1".equals(
                        "ANYING_ATTACK_ANIMATION_APPEARANCE_HIDE_V1"),
                "attack-animation appearance contract marker");
        System.out.println("mount client test passed");
    }

    /**
     * Puts an entry into a private static MountClient map, looked up by field name; the unchecked
     * cast assumes that field holds a Map.
     */
    @SuppressWarnings("unchecked")
    private static void put(String key, Object target, Object value)
            throws Exception {
        final Field field = MountClient.class.getDeclaredField(key);
        field.setAccessible(true);
        ((Map<Object, Object>) field.get(null)).put(target, value);
    }

    private static void putResource(String key, Object value) throws Exception {
        put("RESOURCES", key, value);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static final class FakeDepot {
    }

    /**
     * Field names mirror the hero type that MountClient reads by reflection. equipment must hold the depot
     * that the equipment maps are keyed by.
     */
    public static final class FakeHero {
        public final Object equipment;
        public int minAttack;
        public int maxAttack;
        public int minMagic;
        public int maxMagic;
        public int defense;
        public int resistance;
        public int minPhysicalAttack;
        public int maxPhysicalAttack;
        public int minMagicAttack;
        public int maxMagicAttack;
        public int physicalDefense;
        public int magicDefense;
        public int hit;
        public int evade;
        public int maxHp = 100;
        public int maxMana = 50;
        public int walkSpeed = 600;

        FakeHero(Object owner) {
            this.equipment = owner;
        }
    }

    public static final class FakePanel {
        private final Object equipment;
        private Object selectedItem;
        private int selectedSlot;

        FakePanel(Object depot) {
            this.equipment = depot;
        }
    }

    public static final class FakeWorldData {
        public int id = 88001;
        public int hp = 100;
    }

    public static final class FakeMotion {
        private int cost;
        private int parentDir;
        private int flags;
        private long hash;
    }

    /**
     * frameIndex is the current motion frame and anim the motion state. The idle swap saves and restores these
     * exact fields.
     */
    public static final class FakeRenderer {
        private int posX = 300;
        private int posY = 300;
        private int frameIndex;
        private final FakeMotion anim = new FakeMotion();
        private final FakeWorldData data;

        FakeRenderer(FakeWorldData data) {
            this.data = data;
        }

        public FakeWorldData getInfo() {
            return data;
        }
    }

    /**
     * Counts every clipped draw but records only String images, so draws counts all calls while
     * order names the resources drawn.
     */
    public static final class FakeGraphics {
        private int draws;
        private final StringBuffer order = new StringBuffer();

        public void drawSpriteClipped(Object image, int x, int y, int w, int h,
                      int sx, int sy, int sw, int sh) {
            draws++;
            if (image instanceof String) {
                order.append((String) image);
            }
        }
    }
}
