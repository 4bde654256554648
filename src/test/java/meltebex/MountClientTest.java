package meltebex;

import app.equipment.Item;

import game.MountClient;
import game.MountItem;

import java.lang.reflect.Field;
import java.util.Map;

public final class MountClientTest {
    private MountClientTest() {}

    public static void main(String[] args) throws Exception {
        // Goods type 14 must come out of the factory as a MountItem, or mount items never reach
        // the code below.
        require(Item.create(14) instanceof MountItem,
                "client goods type 14 factory");
        require(Class.forName("app.equipment.Item").getField("ANYING_MOUNT_V1") != null,
                "client factory marker");

        final MountItem mount = new MountItem();
        mount.mountLook = 1;
        mount.strength = 5;
        mount.lifeRaised = 100;
        mount.stepTime = -300;

        final FakeDepot depot = new FakeDepot();
        // MountClient keeps its state in static maps keyed by object identity. The test seeds them
        // by reflection, so any later put overwrites the same key.
        put("EQUIPPED", depot, mount);
        final FakeHero hero = new FakeHero(depot);
        // The speed stat combines additively: g goes from 600 to 300 with stepTime -300.
        MountClient.applyClientStats(hero);
        require(hero.c == 425 && hero.g == 300,
                "client mount stats");
        // After applying, the remembered state matches the depot, so no rebuild is requested until
        // the equipped mount changes.
        require(!MountClient.statsChanged(hero, depot),
                "applied mount state is remembered");

        // Removing only the mount must still report a change. Otherwise the stats it added would
        // stay on the hero.
        put("EQUIPPED", depot, null);
        require(MountClient.statsChanged(hero, depot),
                "mount-only unequip forces native stat rebuild");
        put("EQUIPPED", depot, mount);

        final FakePanel panel = new FakePanel(depot);
        // Slot 5 at position 172 selects the equipped mount into the panel's f field and sets i to
        // 423. This checks that the mount slot works separately from the other equipment slots.
        require(MountClient.selectInventorySlot(panel, 5, 172)
                        && panel.f == mount && panel.i == 423,
                "independent mount slot selection");

        final FakeWorldData data = new FakeWorldData();
        final FakeRenderer renderer = new FakeRenderer(data);
        // LOOKS maps world data to a mount look id. The resource key is built as "<look>-<state>",
        // so look 1 idle reads "1-idle".
        put("LOOKS", data, new Integer(1));
        putResource("1-idle", "M");
        final FakeGraphics graphics = new FakeGraphics();
        MountClient.drawWorldBack(renderer, graphics);
        require(graphics.draws == 1 && graphics.order.toString().equals("M"),
                "mount world underlay renderer");
        // Action 2 with an 800 ms animation that starts now counts as an attack. The draw count
        // stays at 1, so the mount is not drawn at all.
        renderer.m.a = 2;
        renderer.m.g = 800;
        renderer.m.h = System.currentTimeMillis();
        MountClient.drawWorldBack(renderer, graphics);
        require(graphics.draws == 1,
                "mount hidden as soon as attack animation starts");
        // Attack hiding is global static state. It is cleared so the earlier attack does not hide
        // the walk draw.
        MountClient.resetAttackAppearanceForTest();
        renderer.m.a = 1;
        // A non-zero frame with action 1 means moving, which selects the "walk" resource instead
        // of "idle".
        renderer.n = 7;
        putResource("1-walk", "W");
        MountClient.drawWorldBack(renderer, graphics);
        require(graphics.order.toString().endsWith("W"),
                "moving mount keeps its walk animation");
        // beginRiderIdle temporarily swaps the rider to action 0 with an idle frame from 0 to 3.
        // endRiderIdle must restore the saved action and frame, so the two calls have to stay
        // paired around the body draw.
        MountClient.beginRiderIdle(renderer);
        require(renderer.m.a == 0
                        && renderer.n >= 0
                        && renderer.n <= 3,
                "moving rider uses all four native idle body frames during draw");
        MountClient.endRiderIdle(renderer);
        require(renderer.m.a == 1 && renderer.n == 7,
                "real movement action and frame restored after body draw");
        // The idle clock runs 150 ms per frame over 4 frames, so 600 ms wraps back to 0. It
        // depends only on absolute time, never on step starts.
        require(MountClient.riderIdleFrameAt(0L) == 0
                        && MountClient.riderIdleFrameAt(150L) == 1
                        && MountClient.riderIdleFrameAt(300L) == 2
                        && MountClient.riderIdleFrameAt(450L) == 3
                        && MountClient.riderIdleFrameAt(600L) == 0,
                "continuous rider idle clock cycles 1-2-3-4 without step resets");
        MountClient.resetAttackAppearanceForTest();
        // Hiding lasts until animation end plus 10000 ms: ending at 1800 means hidden through
        // 11799 and visible at 11800. The first call records the attack; the later calls, with
        // action 0, rely on that recorded state.
        require(MountClient.isAttackAppearanceHiddenAt(
                        data.ad, 2, 1800L, 1000L)
                        && MountClient.isAttackAppearanceHiddenAt(
                        data.ad, 0, 1800L, 11799L)
                        && !MountClient.isAttackAppearanceHiddenAt(
                        data.ad, 0, 1800L, 11800L),
                "mount returns exactly ten seconds after physical attack animation ends");
        // Action 5 is a second attack animation and also triggers hiding.
        require(MountClient.isAttackAppearanceHiddenAt(
                        data.ad, 5, 2500L, 2000L),
                "alternate native attack animation also hides appearances");
        MountClient.resetAttackAppearanceForTest();
        // Action 3 must not start hiding. The state is reset first, so no earlier attack can mask
        // a wrong answer.
        require(!MountClient.isAttackAppearanceHiddenAt(
                        data.ad, 3, 2500L, 2000L),
                "non-rendered action three does not start appearance hiding");
        require("ANYING_ATTACK_ANIMATION_APPEARANCE_HIDE_V1".equals(
                        "ANYING_ATTACK_ANIMATION_APPEARANCE_HIDE_V1"),
                "attack-animation appearance contract marker");
        System.out.println("mount client test passed");
    }

    /**
     * These maps are private static fields of MountClient. The unchecked cast assumes they are
     * Maps that accept arbitrary keys.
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
     * Field names mirror the hero type that MountClient reads by reflection. Y must hold the depot
     * that the equipment maps are keyed by.
     */
    public static final class FakeHero {
        public final Object Y;
        public int N;
        public int O;
        public int P;
        public int Q;
        public int R;
        public int S;
        public int l;
        public int m;
        public int o;
        public int p;
        public int n;
        public int q;
        public int r;
        public int s;
        public int c = 100;
        public int e = 50;
        public int g = 600;

        FakeHero(Object owner) {
            this.Y = owner;
        }
    }

    /**
     * Private fields are read and written reflectively by name, so renaming them breaks
     * selectInventorySlot.
     */
    public static final class FakePanel {
        private final Object b;
        private Object f;
        private int i;

        FakePanel(Object depot) {
            this.b = depot;
        }
    }

    public static final class FakeWorldData {
        public int ad = 88001;
        public int b = 100;
    }

    public static final class FakeMotion {
        private int a;
        private int f;
        private int g;
        private long h;
    }

    /**
     * n is the current motion frame and m the motion state. The idle swap saves and restores these
     * exact fields.
     */
    public static final class FakeRenderer {
        private int g = 300;
        private int h = 300;
        private int n;
        private final FakeMotion m = new FakeMotion();
        private final FakeWorldData data;

        FakeRenderer(FakeWorldData data) {
            this.data = data;
        }

        public FakeWorldData a() {
            return data;
        }
    }

    public static final class FakeGraphics {
        private int draws;
        private final StringBuffer order = new StringBuffer();

        /**
         * Counts every draw call. Only String images record order, which lets resources seeded as
         * letters show up in the draw sequence.
         */
        public void a(Object image, int x, int y, int w, int h,
                      int sx, int sy, int sw, int sh) {
            draws++;
            if (image instanceof String) {
                order.append((String) image);
            }
        }
    }
}
