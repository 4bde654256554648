/*
 * Checks the aura client's inventory slot spacing, its goods-type factory, stat application, HP
 * and MP handling across a recompute, and world drawing. AuraClient's private static maps and its
 * drawOffsetsLoaded flag are seeded through reflection. Fake hero, renderer and graphics classes
 * stand in for the game objects. The graphics fake records the first two drawSpriteClipped calls
 * separately, so the back and front aura draws can be compared.
 */
package meltebex;

import app.equipment.Item;

import game.AuraClient;
import game.AuraItem;

import java.lang.reflect.Field;
import java.util.Map;

public final class AuraClientTest {
    public static void main(String[] args) throws Exception {
        verifySymmetricInventoryGap();
        // Goods type 11 must come back from the Item factory as an AuraItem.
        Item created = Item.create(11);
        require(created instanceof AuraItem, "client goods type 11 factory");
        AuraItem aura = (AuraItem) created;
        aura.auraLook = 1; aura.strength = 5; aura.dexterity = 5;
        aura.wisdom = 5; aura.lifeRaised = 100; aura.manaRaised = 50;
        Object equipment = new Object();
        // The aura is registered as equipped for this equipment object, which the fake hero
        // exposes as equipment.
        putStatic("EQUIPPED", equipment, aura);
        FakeHero hero = new FakeHero(equipment);
        AuraClient.applyClientStats(hero);
        // With base maxHp 100 and maxMana 50, the expected totals for these stats are 425 and 225,
        // with attack 20 to 35.
        require(hero.maxHp == 425 && hero.maxMana == 225 && hero.minAttack == 20
                        && hero.maxAttack == 35, "aura client stats");
        hero.hp = 70;
        hero.mana = 35;
        // The recompute calls refresh(), which resets maxima to 80/40; current 70/35 fits under them and
        // must be kept.
        AuraClient.recalculatePreservingVitals(hero);
        // refresh also drops current HP and MP to 20 and 10, so seeing 70 and 35 shows that the
        // values are restored after refresh, not left as refresh set them.
        require(hero.hp == 70 && hero.mana == 35,
                "client equipment recompute preserves current HP/MP");
        hero.hp = 100;
        hero.mana = 50;
        AuraClient.recalculatePreservingVitals(hero);
        // 100 and 50 exceed the refreshed maxima of 80 and 40, so they are clamped down to them.
        require(hero.hp == 80 && hero.mana == 40,
                "client equipment recompute clamps to reduced maximum");

        FakeWorldData world = new FakeWorldData();
        // The world data maps to look 1, and look 1 has a back image, a front image and draw
        // offset (7, -9). The loaded flag is set alongside the seeded offsets.
        putStatic("LOOKS", world, new Integer(1));
        Object back = new Object();
        Object front = new Object();
        putStatic("RESOURCES", new Integer(1), back);
        putStatic("FRONT_RESOURCES", new Integer(1), front);
        putStatic("DRAW_OFFSETS", new Integer(1), new int[] {7, -9});
        setStaticBoolean("drawOffsetsLoaded", true);
        FakeGraphics g = new FakeGraphics();
        FakeRenderer renderer = new FakeRenderer(world);
        AuraClient.drawWorldBack(renderer, g);
        AuraClient.drawWorldFront(renderer, g);
        // Both draws must use the same frame: source y 0 and source x a multiple of 200 below
        // 1600, drawn at (230, 181). The back image is drawn with transform 0 and alpha 255, the
        // front image with transform 1 and alpha 128.
        require(g.draws == 2 && g.sourceY == 0
                        && g.sourceX >= 0 && g.sourceX < 1600
                        && g.sourceX % 200 == 0
                        && g.destinationX == 230 && g.destinationY == 181
                        && g.firstSourceX == g.secondSourceX
                        && g.firstImage == back && g.secondImage == front
                        && g.firstTransform == 0 && g.secondTransform == 1
                        && g.firstAlpha == 255 && g.secondAlpha == 128,
                "locked-frame 100% back and cleaned 50% front aura renderer");

        // Setting hp to 0 marks the character dead; no new draws may happen, so the count stays at
        // 2.
        world.hp = 0;
        AuraClient.drawWorldBack(renderer, g);
        AuraClient.drawWorldFront(renderer, g);
        require(g.draws == 2, "dead character aura hidden");
        System.out.println("aura client test passed");
    }

    private static void verifySymmetricInventoryGap() throws Exception {
        Field inventorySlotX = AuraClient.class.getDeclaredField("SLOT_X");
        inventorySlotX.setAccessible(true);
        // The earring's right edge is SLOT_X + 24, and the fashion slot's right edge is 75. A gap
        // of 10 therefore requires SLOT_X = 41, which matches the 75 - 65 fashion gap.
        int earringRight = inventorySlotX.getInt(null) + 24;
        int fashionRight = 75;
        int gap = fashionRight - earringRight;
        require(gap == 10 && fashionRight - 65 == gap,
                "aura/earring gap mirrors fashion/earring gap");
    }

    public static final class FakeHero {
        public final Object equipment;
        public int minAttack, maxAttack, minMagic, maxMagic, defense, resistance;
        public int minPhysicalAttack, maxPhysicalAttack, minMagicAttack, maxMagicAttack, physicalDefense, magicDefense;
        public int maxHp = 100, maxMana = 50, hit, evade, walkSpeed = 600;
        public int hp = 100, mana = 50;

        FakeHero(Object itemSlots) { equipment = itemSlots; }

        /**
         * Resets the maxima to 80 and 40 and lowers current HP and MP, so the tests can see
         * whether the client keeps or clamps the earlier values.
         */
        public void refresh() {
            maxHp = 80;
            maxMana = 40;
            hp = 20;
            mana = 10;
        }
    }

    public static final class FakeWorldData {
        /**
         * hp 100 marks the character alive; the test later sets it to 0 to check the dead case.
         */
        public int id = 90001, ar = -1, hp = 100;
    }

    public static final class FakeRenderer {
        private final FakeWorldData data;
        /**
         * The renderer sits at (300, 300) for the draw position checks.
         */
        private int posX = 300, posY = 300;
        FakeRenderer(FakeWorldData value) { data = value; }
        public FakeWorldData getInfo() { return data; }
    }

    public static final class FakeGraphics {
        private int draws, sourceX, sourceY, destinationX, destinationY;
        private int firstSourceX, secondSourceX, firstAlpha, secondAlpha;
        private Object firstImage, secondImage;
        private int firstTransform, secondTransform;

        /**
         * Records the image, source x, alpha and transform parameter of the first and second calls
         * separately. The position fields keep only the latest call's values.
         */
        public void drawSpriteClipped(Object image, int x, int y, int sx, int sy, int sw,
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
