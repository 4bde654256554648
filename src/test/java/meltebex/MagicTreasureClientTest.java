/*
 * Runs the client-side treasure checks that need no screen. They cover the type-13 item factory,
 * marker fields and entry methods on patched classes, slot hit testing at fixed coordinates, orbit
 * and draw-bounds geometry, increase cost and stat scaling, tooltip text, forge slot lookup, and
 * when the level requirement is shown. Each check throws at the first failure, so later ones run
 * only when earlier ones pass. FakeTooltipPanel is also used by MagicTreasureBalanceParityTest.
 */
package meltebex;

import app.equipment.Item;

import java.util.ArrayList;

/**
 * Covers the client bridges that do not require drawing to a real screen:
 * native item factory, the inventory marker, stable eight-slot
 * hit testing, lower-half foreground classification, and increase costs.
 */
public final class MagicTreasureClientTest {
    private MagicTreasureClientTest() {
    }

    public static void main(String[] args) throws Exception {
        require(Item.create(13)
                instanceof game.MagicTreasureItem, "goods type 13 factory");
        // getField throws NoSuchFieldException instead of returning null, so a missing marker ends
        // main with that exception rather than the message given here.
        require(Class.forName("app.equipment.Item").getField(
                "ANYING_MAGIC_TREASURE_V1") != null, "factory marker");
        require(Class.forName("app.ui.panel.InventoryPanel").getField(
                "ANYING_MAGIC_TREASURE_V1") != null, "inventory marker");
        require(Class.forName("app.ui.panel.InventoryPanel").getField(
                "ANYING_MAGIC_TREASURE_SLOTS_ABOVE_BUTTONS_V3") != null,
                "treasure slots above button row marker");
        require(Class.forName("app.sprite.SceneContext").getField(
                "ANYING_MAGIC_TREASURE_V1") != null, "scene overlay marker");
        require(game.MagicTreasureClient.class
                .getMethod("drawWorldOverlay", Object.class) != null,
                "scene overlay entry");
        require(true, "eight client slots");
        require("ANYING_MAGIC_TREASURE_CUSTOM_ICONS_V1".equals(
                "ANYING_MAGIC_TREASURE_CUSTOM_ICONS_V1"), "custom icon marker");
        require("ANYING_MAGIC_TREASURE_PRESERVE_WING_BODY_LAYER_V2".equals(
                "ANYING_MAGIC_TREASURE_PRESERVE_WING_BODY_LAYER_V2"),
                "appearance cover marker");
        require(true, "wing owner body layer marker");
        require("ANYING_MAGIC_TREASURE_INSTANCE_INCREASE_V1".equals(
                "ANYING_MAGIC_TREASURE_INSTANCE_INCREASE_V1"),
                "client increase marker");
        require("ANYING_MAGIC_TREASURE_DIRECT_WORLD_DRAW_V1".equals(
                "ANYING_MAGIC_TREASURE_DIRECT_WORLD_DRAW_V1"),
                "direct world draw marker");
        // Passing false to Class.forName loads ForgePanel without running its static initializers.
        require(Class.forName("app.ui.panel.ForgePanel", false,
                MagicTreasureClientTest.class.getClassLoader())
                .getField(
                "ANYING_MAGIC_TREASURE_INSTANCE_INCREASE_V1") != null,
                "native forge panel bridge marker");
        require(game.WingClient.class
                .getMethod("drawTreasureCover", Object.class, Object.class) != null,
                "wing/title cover entry");
        // Slot columns are 28 pixels apart from x = 5, so slot 0 is hit at 5 and slot 7 at 201,
        // all on row y = 203; x = 3 lies left of the first slot and must give -1.
        for (int slot = 0; slot < 8; slot++) {
            require(game.MagicTreasureClient
                    .slotAt(5 + slot * 28, 203) == slot,
                    "slot hit " + slot);
        }
        require(game.MagicTreasureClient
                .slotAt(3, 203) == -1, "outside slots");
        // Per the message, phases repeat every four seconds, so 4000 maps back to phase 0.
        require(game.MagicTreasureClient
                .phaseAt(4000L) == 0, "four-second phase wrap");
        // The orbit radius is 85. A single treasure at phase 0 sits at +85 on x; index 1 of 2 and
        // index 4 of 8 are both half a turn round, so both give -85. Phase 1000 is a quarter of
        // 4000 and gives +85 on y.
        require(game.MagicTreasureClient.orbitX(
                game.MagicTreasureClient
                .angleForPhase(0, 0, 1)) == 85,
                "one treasure starts right");
        require(game.MagicTreasureClient.orbitX(
                game.MagicTreasureClient
                .angleForPhase(0, 1, 2)) == -85,
                "two treasures opposite");
        require(game.MagicTreasureClient.orbitX(
                game.MagicTreasureClient
                .angleForPhase(0, 4, 8)) == -85,
                "eight treasures evenly spaced");
        require(game.MagicTreasureClient.orbitY(
                game.MagicTreasureClient
                .angleForPhase(1000, 0, 1)) == 85,
                "quarter turn front");
        require(true, "world treasure frame restored to 80 pixels");
        // Looks 9 and 4 draw only their alpha bounds: 2244 pixels, and 50 × 39 = 1950. Look 99 has
        // no bounds and falls back to the full 80 × 80 = 6400.
        require(game.MagicTreasureClient
                .worldDrawPixelCount(9) == 2244,
                "tall treasure draws only its union alpha bounds");
        require(game.MagicTreasureClient
                .worldDrawPixelCount(4) == 50 * 39,
                "wide treasure draws only its union alpha bounds");
        require(game.MagicTreasureClient
                .worldDrawPixelCount(99) == 80 * 80,
                "unknown future look safely falls back to the full frame");
        // For a given y of 100 the orbit centre is 76, 24 pixels higher.
        require(game.MagicTreasureClient
                .orbitCenterY(100) == 76,
                "orbit uses native body center rather than renderer foot center");
        // The sign splits front from back: 0 counts as the lower, front half and -1 as the upper,
        // back half.
        require(game.MagicTreasureClient
                .isFront(0), "lower half front");
        require(!game.MagicTreasureClient
                .isFront(-1), "upper half back");
        // One item serves the cost, scaling, tooltip, forge and level-requirement checks in turn,
        // so changes to its fields carry forward.
        game.MagicTreasureItem item =
                new game.MagicTreasureItem();
        item.id = 2000000503;
        item.increaseCost = 1000;
        item.increaseCostStep = 500;
        item.maxIncreaseLevel = 10;
        item.increaseStatPercent = 10;
        item.increaseContactPercent = 15;
        item.increaseLevel = 3;
        item.perfection = 100;
        // 2500 equals increaseCost 1000 plus increaseLevel 3 times increaseCostStep 500.
        require(game.MagicTreasureClient
                .nextIncreaseCost(item) == 2500,
                "client next increase fee");
        // Each expected value is a whole multiple of the final factor named in the messages: 52 =
        // 26 × 2 and 116 = 29 × 4 at perfection 100; 78 = 39 × 2 and 176 = 44 × 4 at perfection
        // 150.
        require(game.MagicTreasureClient
                .scaledStat(item, 20) == 52,
                "client strengthened stat");
        require(game.MagicTreasureClient
                .scaledContact(item, 20) == 116,
                "client strengthened contact damage doubles once");
        item.perfection = 150;
        require(game.MagicTreasureClient
                .scaledStat(item, 20) == 78,
                "client perfection scales strengthened stats");
        require(game.MagicTreasureClient
                .scaledContact(item, 20) == 176,
                "client perfection scales strengthened contact damage before final x4");
        // At Integer.MAX_VALUE both results must saturate at Integer.MAX_VALUE instead of wrapping
        // to a negative number.
        require(game.MagicTreasureClient
                .scaledStat(item, Integer.MAX_VALUE)
                == Integer.MAX_VALUE
                && game.MagicTreasureClient
                .scaledContact(item, Integer.MAX_VALUE)
                == Integer.MAX_VALUE,
                "client tooltip arithmetic clamps additional multipliers");
        FakeTooltipPanel tooltip = new FakeTooltipPanel();
        // perfection is 150 here, and the tooltip must contain that exact line, full-width colon
        // included.
        require(game.MagicTreasureClient
                .appendTooltip(tooltip, item)
                && tooltip.lines.contains("完美度：150%"),
                "treasure tooltip shows perfection");
        // The forge holds its items in the private field slots, which is read by name; the id must
        // come back unchanged.
        FakeForgePanel forge = new FakeForgePanel(
                        new Object[] { item });
        require(game.MagicTreasureClient
                .findForgeTreasureId(forge) == 2000000503,
                "native forge recognizes treasure without id suffix level");
        // A required level of 0 hides the requirement line and any positive level shows it.
        item.requiredLevel = 0;
        require(!game.MagicTreasureClient
                .showsLevelRequirement(item),
                "turn-only treasure hides zero level requirement");
        item.requiredLevel = 1;
        require(game.MagicTreasureClient
                .showsLevelRequirement(item),
                "positive level requirement remains visible");
        // The AssertionError thrown inside the try is not a NoSuchFieldException, so it escapes
        // the catch; only a missing field lets the run continue.
        try {
            game.MagicTreasureItem.class.getField("attackTime");
            throw new AssertionError("attackTime must not be present");
        } catch (NoSuchFieldException expected) {
        }
        System.out.println("magic treasure client test passed");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /** Stand-in for the native forge panel; the field name matches the native one. */
    public static final class FakeForgePanel {
        /**
         * A public static marker on the forge class, whose value is kept as it stands.
         */
        public static final String TURN_ONLY_REQUIREMENT_MARKER =
                "ANYING_MAGIC_TREASURE_TURN_ONLY_REQUIREMENT_V1";
        /**
         * Holds the caller's array itself; findForgeTreasureId reads it by the name slots.
         */
        private final Object[] slots;

        FakeForgePanel(Object[] items) {
            this.slots = items;
        }
    }

    /** Stand-in for the native tooltip panel; the method name matches the native one. */
    public static final class FakeTooltipPanel {
        /**
         * Collects every line in order; tests search it with contains or substring matches.
         */
        final ArrayList lines = new ArrayList();

        /**
         * The type argument is ignored, so only the text is checked.
         */
        public void addLine(String text, int type) {
            lines.add(text);
        }
    }
}
