/*
 * Checks equipment attack growth end to end. For each race and each quality from 7 to 9, it wears
 * every weapon-table and decoration-table slot on a server hero loaded from the server archive and
 * measures how much calculateProperties raises the attack bounds. It then serializes the item,
 * decodes it into a client Item and requires EquipmentGrowthClient.displayBonus to report the same
 * delta. For the quality-8 second weapon slot it also compares drawn attack digits pixel by pixel
 * with GameContext.drawNumber. checkTooltip builds ItemTooltip rows and checks the colour and
 * position of the growth rows, after main has scanned two panel class files for a marker string.
 */
package meltebex;

import app.equipment.Armor;
import app.equipment.Weapon;
import app.equipment.Item;
import app.model.Hero;

import app.ui.RenderCanvas;
import app.util.PacketBuffer;

import game.EquipmentGrowthClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

public final class EquipmentGrowthPresentationTest {

    // Stand-ins shaped like the native panel: field controller holds a root whose getPlayer() returns the hero.
    public static final class Root {
        public final Hero hero;

        Root(Hero hero) {
            this.hero = hero;
        }

        public Hero getPlayer() {
            return hero;
        }
    }

    public static final class Panel {
        private final Root controller;

        Panel(Hero hero) {
            controller = new Root(hero);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Walks from type up through its superclasses, so inherited fields are found too; a subclass
     * field shadows a same-named superclass field. Throws NoSuchFieldException with the name when
     * no class in the chain declares it.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Uses setInt, so the named field must be a primitive that an int can widen into; otherwise
     * reflection throws IllegalArgumentException.
     */
    private static void set(Object target, String name, int value) throws Exception {
        field(target.getClass(), name).setInt(target, value);
    }

    private static int get(Object target, String name) throws Exception {
        return field(target.getClass(), name).getInt(target);
    }

    /**
     * Maps an item type and slot number to a slot field name; hero true gives client equipment
     * field names, false gives server depot field names. Index 0 is empty because slots start at
     * 1. Example: itemType 2, eType 2 gives helmet for the server and secondaryWeapon for the
     * client. Any itemType other than 2 uses the decoration table, and eType above 4 for weapons
     * or 3 for decorations throws ArrayIndexOutOfBoundsException.
     */
    private static String bodySlot(int itemType, int eType, boolean hero) {
        String[] heroNames = hero
            ? new String[]{"", "primaryWeapon", "secondaryWeapon", "tertiaryWeapon", "quaternaryWeapon"}
            : new String[]{"", "armor", "helmet", "boots", "shield"};
        String[] decorationNames = hero
            ? new String[]{"", "helmet", "gloves", "boots"}
            : new String[]{"", "leftEarbob", "necklace", "leftRing"};
        return itemType == 2 ? heroNames[eType] : decorationNames[eType];
    }

    public static void main(String[] args) throws Exception {
        // Reads each class file whole from the classpath and searches its bytes for the marker,
        // decoded as ISO-8859-1 so that each byte maps to exactly one char. A missing resource
        // leaves input null and fails with NullPointerException instead of the message.
        for (String path : new String[]{"app/ui/panel/AttributePanel.class", "app/ui/panel/ItemTooltip.class"}) {
            InputStream input = EquipmentGrowthPresentationTest.class.getClassLoader()
                .getResourceAsStream(path);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            for (int length; (length = input.read(data)) != -1; ) {
                output.write(data, 0, length);
            }
            input.close();
            require(new String(output.toByteArray(), "ISO-8859-1")
                .indexOf("ANYING_GROWTH_PRESENTATION_V2") >= 0,
                "real native display entry must be patched: " + path);
        }

        // The environment variable wins when set; otherwise the default path is resolved against
        // the working directory.
        String serverPath = System.getenv("ANYING_PREFLIGHT_SERVER_ARCHIVE");
        if (serverPath == null) {
            serverPath = "ESSamp/server/server.jar";
        }
        // With a null parent the loader resolves classes only from the bootstrap loader and the
        // archive, so server classes never come from the test classpath.
        URLClassLoader server = new URLClassLoader(new URL[]{new File(serverPath).toURI().toURL()}, null);

        // Three races times three qualities give 9 combinations, each running four weapon slots
        // and three decoration slots (63 check calls), followed by four tooltip cases per race.
        for (int race = 0; race <= 2; race++) {
            for (int quality = 7; quality <= 9; quality++) {
                for (int slot = 1; slot <= 4; slot++) {
                    check(server, race, quality, 2, slot);
                }
                for (int slot = 1; slot <= 3; slot++) {
                    check(server, race, quality, 3, slot);
                }
            }
            checkTooltip(race, true, true);
            checkTooltip(race, false, true);
            checkTooltip(race, true, false);
            checkTooltip(race, false, false);
        }

        System.out.println("EquipmentGrowthPresentationTest passed: "
            + "shipped server -> item wire -> 4 rendered attack numbers; "
            + "native blue and attribute-before-suit placement");
    }

    /**
     * Runs one race, quality and slot case: the server delta, the wire round trip, the client
     * bonus, and then the broken, repaired and unequipped states. itemType 2 uses the weapon-table
     * slots 1 to 4 and 3 uses the decoration-table slots 1 to 3.
     */
    private static void check(
        ClassLoader server,
        int race,
        int quality,
        int itemType,
        int eType) throws Exception {

        Class<?> heroClass = server.loadClass("app.island.entity.Hero");
        // The server hero gets level 165 and 163 points in only the stat tied to its race:
        // strength for race 2, dexterity for 0 and wisdom for 1.
        Object hero = heroClass.newInstance();
        set(hero, "race", race);
        set(hero, "level", 165);
        set(hero, "strength", race == 2 ? 163 : 0);
        set(hero, "dexterity", race == 0 ? 163 : 0);
        set(hero, "wisdom", race == 1 ? 163 : 0);
        Object depot = heroClass.getField("personalDepot").get(hero);

        Class<?> itemClass = server.loadClass(itemType == 2
            ? "app.island.data.Equipment"
            : "app.island.data.Decoration");
        Object equipment = itemClass.newInstance();
        set(equipment, itemType == 2 ? "eType" : "dType", eType);
        // The quality-8 second weapon slot uses a fixed id. Every other case uses 1700000000 +
        // itemType * 100 + eType, so itemType 3, slot 2 gives 1700000302.
        int itemId = itemType == 2 && eType == 2 && quality == 8
            ? 1162080900
            : 1700000000 + itemType * 100 + eType;
        set(equipment, "id", itemId);
        set(equipment, "quality", quality);
        set(equipment, "durability", 430);
        set(equipment, "originalMaxDurability", 430);
        set(equipment, "currentMaxDurability", 430);
        set(equipment, "requiredLevel", 165);

        // The first calculateProperties runs with nothing worn and gives the baseline. Growth is
        // the difference after wearing, so base stats and level cancel out.
        heroClass.getMethod("calculateProperties").invoke(hero);
        // Race 1 is measured on magic damage and the other races on physical damage.
        String minName = race == 1 ? "minMagicDamage" : "minPhysicalDamage";
        String maxName = race == 1 ? "maxMagicDamage" : "maxPhysicalDamage";
        int previousMin = get(hero, minName);
        int previousMax = get(hero, maxName);
        depot.getClass().getField(bodySlot(itemType, eType, false)).set(depot, equipment);
        heroClass.getMethod("calculateProperties").invoke(hero);
        int serverGrowth = get(hero, minName) - previousMin;
        // A flat bonus shows up as equal deltas on both bounds: a baseline of 100..120 that
        // becomes 147..167 gives 47 on each.
        require(serverGrowth > 0 && serverGrowth == get(hero, maxName) - previousMax,
            "server adds the same growth to both attack bounds");
        if (quality == 8 && itemType == 2 && eType == 2) {
            require(serverGrowth == 47,
                "ancient helmet with level165/primary163 adds 47 on the real server");
        }

        // Serializes the server item through its writeTo into the server writer, then copies as
        // many bytes of l()'s array as f() returns.
        Class<?> writerClass = server.loadClass("daff.a.c");
        Object writer = writerClass.newInstance();
        itemClass.getMethod("writeTo", writerClass).invoke(equipment, writer);
        int size = (Integer) writerClass.getMethod("f").invoke(writer);
        byte[] packet = new byte[size];
        System.arraycopy((byte[]) writerClass.getMethod("l").invoke(writer), 0, packet, 0, size);

        // Item.create picks the client subclass from itemType, and readFrom decodes the server
        // bytes. Any layout mismatch therefore appears as a wrong growth below.
        Item displayEquipment = Item.create(itemType);
        displayEquipment.readFrom(new PacketBuffer(packet));
        // The client hero mirrors the server hero, with classIndex set to the race.
        Hero displayHero = new Hero();
        displayHero.classIndex = race;
        displayHero.level = 165;
        displayHero.strength = race == 2 ? 163 : 0;
        displayHero.dexterity = race == 0 ? 163 : 0;
        displayHero.wisdom = race == 1 ? 163 : 0;

        // primary is the index passed to displayBonus: 6 for race 1 and 4 otherwise.
        int primary = race == 1 ? 6 : 4;
        // items[0] is a backpack cell, and an item there must not count as worn. It is cleared
        // before wearing so the same object is never in two places.
        displayHero.equipment.items[0] = displayEquipment;
        require(EquipmentGrowthClient.displayBonus(displayHero, primary) == 0,
            "backpack item gives no growth");
        displayHero.equipment.items[0] = null;

        Field slot = displayHero.equipment.getClass()
            .getField(bodySlot(itemType, eType, true));
        slot.set(displayHero.equipment, displayEquipment);
        int renderedGrowth = EquipmentGrowthClient.displayBonus(displayHero, primary);
        require(renderedGrowth == serverGrowth,
            "wire-decoded worn item matches real server delta");

        if (quality == 8 && itemType == 2 && eType == 2) {
            // These are the locally drawn values for effects 4 to 7. Effects 4 and 5 gain growth
            // for races 0 and 2, while effects 6 and 7 gain it for race 1. With growth 47, race 0
            // effect 4 expects 3815 + 47 = 3862, race 1 effect 4 expects 3815, and race 1 effect 6
            // expects 1188 + 47 = 1235.
            int[] rareValues = {3815, 5473, 1188, 1420};
            for (int effect = 4; effect <= 7; effect++) {
                int expectedValue = rareValues[effect - 4]
                    + ((effect <= 5) != (race == 1) ? serverGrowth : 0);
                // Each value is drawn twice; the second draw must give the same pixels, so drawing
                // must not add growth again.
                render(displayHero, rareValues[effect - 4], effect, expectedValue);
                render(displayHero, rareValues[effect - 4], effect, expectedValue);
            }
            // The sum is 163 because only one of the three stats was set.
            require(displayHero.level == 165
                && displayHero.strength + displayHero.dexterity + displayHero.wisdom == 163,
                "repeated drawing does not mutate primary stats or saved data");
        }

        // displayBonus reads the same Item object live. maxDurability 0 with durability 430 counts
        // as broken, restoring 430 brings back the exact delta, and clearing the slot removes it
        // at once.
        displayEquipment.durability = 430;
        displayEquipment.maxDurability = 0;
        require(EquipmentGrowthClient.displayBonus(displayHero, primary) == 0,
            "broken equipment is excluded");
        displayEquipment.maxDurability = 430;
        require(EquipmentGrowthClient.displayBonus(displayHero, primary) == serverGrowth,
            "repaired equipment restores exact growth");
        slot.set(displayHero.equipment, null);
        require(EquipmentGrowthClient.displayBonus(displayHero, primary) == 0,
            "unequipping immediately removes growth");
    }

    /**
     * Draws localValue through EquipmentGrowthClient on one surface and expected through
     * GameContext.drawNumber on another at (1, 1), then requires identical pixels.
     */
    private static void render(Hero hero, int localValue, int effect, int expected)
        throws Exception {

        QualityIconBorderTest.Surface actual = new QualityIconBorderTest.Surface(96);
        QualityIconBorderTest.Surface baseline = new QualityIconBorderTest.Surface(96);
        EquipmentGrowthClient.drawAttributeNumber(actual, localValue, 1, 1, new Panel(hero), effect);

        // drawNumber is static, so it is invoked with a null receiver.
        Method method = Class.forName("app.ui.panel.GameContext")
            .getMethod("drawNumber", RenderCanvas.class, int.class, int.class, int.class);
        method.invoke(null, baseline, Integer.valueOf(expected), Integer.valueOf(1), Integer.valueOf(1));
        require(Arrays.equals(actual.copy(), baseline.copy()),
            "actual digit pixels must equal " + expected + " for effect " + effect);

        // When growth changed the value, the output must also differ from a plain drawing of
        // localValue. This catches a result that shows the right digit count but the old number,
        // such as 3815 against 3862.
        if (expected != localValue) {
            QualityIconBorderTest.Surface oldNumber = new QualityIconBorderTest.Surface(96);
            method.invoke(null, oldNumber, Integer.valueOf(localValue), Integer.valueOf(1), Integer.valueOf(1));
            require(!Arrays.equals(actual.copy(), oldNumber.copy()),
                "attack value changes even when digit count stays the same");
        }
    }

    /**
     * Builds an ItemTooltip for a quality-8 weapon or armor item and requires exactly two growth
     * rows, found by their prefixes and coloured with palette entry 2. They must come directly
     * after the bonus row that precedes them, and the suit row or the level row must follow them.
     */
    private static void checkTooltip(int race, boolean weapon, boolean suited) throws Exception {
        Class<?> tooltipClass = Class.forName("app.ui.panel.ItemTooltip");
        Object tooltip = tooltipClass.newInstance();
        Hero hero = new Hero();
        hero.classIndex = race;
        hero.level = 165;
        // The tooltip reads the hero from field hero; race and level 165 must be set before building.
        field(tooltipClass, "hero").set(tooltip, hero);
        // Item.create(2) must yield a Weapon and create(3) an Armor, or the casts below throw.
        // suited is set as setId 1 on the weapon and decorationId 1 on the armor.
        Item item = Item.create(weapon ? 2 : 3);
        item.quality = 8;
        if (weapon) {
            Weapon sword = (Weapon) item;
            sword.level = 2;
            sword.maxDefense = 6;
            sword.minMagic = 939;
            sword.speed = 165;
            sword.luckScale = 0;
            sword.intellectScale = 0;
            sword.agilityScale = 0;
            sword.strengthScale = 0;
            sword.accuracyRatio = 0;
            sword.critRatio = 0;
            sword.rangeRatio = 0;
            sword.attackRatio = 0;
            sword.setId = suited ? 1 : 0;
        } else {
            Armor armor = (Armor) item;
            armor.slotType = 2;
            armor.attackBonus = 6;
            armor.defense = 939;
            armor.enhanceCount = 165;
            armor.decorationId = suited ? 1 : 0;
        }

        Method build = tooltipClass.getMethod("setItem", Item.class, boolean.class,
            boolean.class, int.class, int.class, boolean.class, boolean.class);
        // Builds twice on the same tooltip object. If a rebuild appended rows instead of replacing
        // them, the second pass would count four growth rows.
        for (int pass = 0; pass < 2; pass++) {
            build.invoke(tooltip, item, Boolean.FALSE, Boolean.FALSE,
                Integer.valueOf(0), Integer.valueOf(0), Boolean.FALSE, Boolean.FALSE);
            // Only the first lineCount entries of lines and colours are valid after a build.
            String[] values = (String[]) field(tooltipClass, "lines").get(tooltip);
            int[] colors = (int[]) field(tooltipClass, "colours").get(tooltip);
            int count = get(tooltip, "lineCount");
            int first = -1;
            int rows = 0;
            // Index 2 of the static color table palette is the color the growth rows are compared
            // against.
            int nativeBlue = ((int[]) field(tooltipClass, "palette").get(null))[2];
            for (int i = 0; i < count; i++) {
                if (values[i].startsWith("每级提升") || values[i].startsWith("每点")) {
                    if (first < 0) {
                        first = i;
                    }
                    rows++;
                    require(colors[i] == nativeBlue,
                        "growth uses the same native blue as bonus attributes");
                }
            }
            // first > 0 also guards values[first - 1]: with no growth rows, first stays -1 and
            // rows stays 0, so && stops before indexing.
            require(rows == 2 && first > 0 && values[first - 1].indexOf("提高生命上限") >= 0,
                "growth comes immediately after existing blue stats, only once");
            // first + 2 is the row after two consecutive growth rows.
            require(values[first + 2].indexOf(suited ? "套装属性" : "等级需求") >= 0,
                "growth precedes suit properties or level requirement");
        }
    }
}
