package meltebex;

import app.equipment.Item;

import game.AuraClient;
import game.AuraItem;

import java.lang.reflect.Field;
import java.util.Map;

public final class AuraClientTest {
    public static void main(String[] args) throws Exception {
        // Checks the layout before the stats and draw tests, which change AuraClient's static
        // maps.
        verifySymmetricInventoryGap();
        Item created = Item.create(11);
        require(created instanceof AuraItem, "client goods type 11 factory");
        AuraItem aura = (AuraItem) created;
        aura.auraLook = 1; aura.strength = 5; aura.dexterity = 5;
        aura.wisdom = 5; aura.lifeRaised = 100; aura.manaRaised = 50;
        Object equipment = new Object();
        // The aura is registered as equipped for this equipment object, which the fake hero
        // exposes as Y.
        putStatic("EQUIPPED", equipment, aura);
        FakeHero hero = new FakeHero(equipment);
        AuraClient.applyClientStats(hero);
        // Expected values include the aura bonuses: life 100 to 425, mana 50 to 225.
        require(hero.c == 425 && hero.e == 225 && hero.N == 20
                        && hero.O == 35, "aura client stats");
        hero.b = 70;
        hero.d = 35;
        // The recompute calls i(), which resets maxima to 80/40; current 70/35 fits under them and
        // must be kept.
        AuraClient.recalculatePreservingVitals(hero);
        require(hero.b == 70 && hero.d == 35,
                "client equipment recompute preserves current HP/MP");
        hero.b = 100;
        hero.d = 50;
        AuraClient.recalculatePreservingVitals(hero);
        // Current HP/MP of 100/50 is above the new maxima, so it is capped at 80/40.
        require(hero.b == 80 && hero.d == 40,
                "client equipment recompute clamps to reduced maximum");

        FakeWorldData world = new FakeWorldData();
        putStatic("LOOKS", world, new Integer(1));
        Object back = new Object();
        Object front = new Object();
        putStatic("RESOURCES", new Integer(1), back);
        putStatic("FRONT_RESOURCES", new Integer(1), front);
        // Draw offset 7,-9 is applied to the renderer's 300,300 base, giving the expected
        // destination 230,181.
        putStatic("DRAW_OFFSETS", new Integer(1), new int[] {7, -9});
        setStaticBoolean("drawOffsetsLoaded", true);
        FakeGraphics g = new FakeGraphics();
        FakeRenderer renderer = new FakeRenderer(world);
        AuraClient.drawWorldBack(renderer, g);
        AuraClient.drawWorldFront(renderer, g);
        // Both layers must draw the same 200-pixel-wide frame out of 8; the back layer at full
        // alpha with transform 0, the front at alpha 128 with transform 1.
        require(g.draws == 2 && g.sourceY == 0
                        && g.sourceX >= 0 && g.sourceX < 1600
                        && g.sourceX % 200 == 0
                        && g.destinationX == 230 && g.destinationY == 181
                        && g.firstSourceX == g.secondSourceX
                        && g.firstImage == back && g.secondImage == front
                        && g.firstTransform == 0 && g.secondTransform == 1
                        && g.firstAlpha == 255 && g.secondAlpha == 128,
                "locked-frame 100% back and cleaned 50% front aura renderer");

        // Setting b to 0 marks the character dead; no new draws may happen, so the count stays at
        // 2.
        world.b = 0;
        AuraClient.drawWorldBack(renderer, g);
        AuraClient.drawWorldFront(renderer, g);
        require(g.draws == 2, "dead character aura hidden");
        System.out.println("aura client test passed");
    }

    private static void verifySymmetricInventoryGap() throws Exception {
        Field inventorySlotX = AuraClient.class.getDeclaredField("SLOT_X");
        inventorySlotX.setAccessible(true);
        // An earring slot is 24 wide; its right edge must sit 10 from the fashion slot edge at 75,
        // the same gap as fashion at 65.
        int earringRight = inventorySlotX.getInt(null) + 24;
        int fashionRight = 75;
        int gap = fashionRight - earringRight;
        require(gap == 10 && fashionRight - 65 == gap,
                "aura/earring gap mirrors fashion/earring gap");
    }

    public static final class FakeHero {
        public final Object Y;
        public int N, O, P, Q, R, S;
        public int l, m, o, p, n, q;
        public int c = 100, e = 50, r, s, g = 600;
        public int b = 100, d = 50;

        FakeHero(Object itemSlots) { Y = itemSlots; }

        public void i() {
            c = 80;
            e = 40;
            b = 20;
            d = 10;
        }
    }

    public static final class FakeWorldData {
        public int ad = 90001, ar = -1, b = 100;
    }

    public static final class FakeRenderer {
        private final FakeWorldData data;
        private int g = 300, h = 300;
        FakeRenderer(FakeWorldData value) { data = value; }
        public FakeWorldData a() { return data; }
    }

    public static final class FakeGraphics {
        private int draws, sourceX, sourceY, destinationX, destinationY;
        private int firstSourceX, secondSourceX, firstAlpha, secondAlpha;
        private Object firstImage, secondImage;
        private int firstTransform, secondTransform;

        public void a(Object image, int x, int y, int sx, int sy, int sw,
                int sh, int parameter, int alpha) {
            ++draws;
            if (draws == 1) {
                firstSourceX = sx;
                firstAlpha = alpha;
                firstImage = image;
                firstTransform = parameter;
            } else if (draws == 2) {
                secondSourceX = sx;
                secondAlpha = alpha;
                secondImage = image;
                secondTransform = parameter;
            }
            destinationX = x; destinationY = y; sourceX = sx; sourceY = sy;
        }
    }

    private static void putStatic(String name, Object key, Object value) throws Exception {
        Field field = AuraClient.class.getDeclaredField(name);
        field.setAccessible(true);
        ((Map) field.get(null)).put(key, value);
    }

    private static void setStaticBoolean(String name, boolean value) throws Exception {
        Field field = AuraClient.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
