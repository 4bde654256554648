/*
 * Keeps extra stat blocks for bag and badge items that arrive in a depot packet, then applies them
 * to a character view and writes them into item tooltips. readDepotNetwork parses records, stores
 * each in STATS keyed by the matching item object and refreshes the hero registered through
 * registerHero. applyClientStats and appendTooltip later look stats up by item object, so they
 * find nothing until a packet has been read. All field and method access goes through reflection,
 * with field lookups cached in FIELD_CACHE.
 */
package game;

import app.util.PacketBuffer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class FashionClient {
    public static final boolean ANYING_FASHION_STATS_V1 = true;
    /**
     * Keys are item objects held weakly, so a stats block disappears once its item is no longer
     * referenced elsewhere; the wrapper synchronizes each put and get.
     */
    private static final Map STATS = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Maps a depot panel to the hero whose refresh runs after that panel's stats arrive, also weak
     * on the panel key.
     */
    private static final Map DEPOT_HEROES = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Strong cache keyed by the starting class name plus '#' plus the field name; a field found on
     * a superclass is stored under the subclass key.
     */
    private static final Map FIELD_CACHE = Collections.synchronizedMap(new HashMap());

    public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V1 =
            "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V1";
    public static final String ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2 =
            "ANYING_COMBAT_NUMERIC_PROTOCOL_INT32_V2";

    private FashionClient() {
    }

    /**
     * A null panel or hero is ignored; registering again for the same panel replaces the earlier
     * hero.
     */
    public static void registerHero(Object depotPanel, Object depotHero) {
        if (depotPanel != null && depotHero != null) {
            DEPOT_HEROES.put(depotPanel, depotHero);
        }
    }

    public static void readDepotNetwork(Object depotPanel, Object packetObject) {
        try {
            PacketBuffer packet = (PacketBuffer) packetObject;
            // A zero first byte means the packet carries no records, and nothing more is read.
            if (packet.readByte() == 0) {
                return;
            }
            int count = packet.readUnsignedShort();
            // The limit is checked before any record is read, so an oversized count stores
            // nothing; the exception goes to the catch below.
            if (count < 0 || count > 97) {
                throw new IllegalArgumentException("fashion definition count " + count);
            }
            for (int index = 0; index < count; index++) {
                // Each record is slot and item id as ints, thirteen int stats, then three short
                // values for attack time, step time and range.
                int slot = packet.readInt();
                int itemId = packet.readInt();
                Object bagItem = depotItem(depotPanel, slot);
                Stats stats = new Stats();
                stats.itemId = itemId;
                stats.strength = packet.readInt();
                stats.dexterity = packet.readInt();
                stats.wisdom = packet.readInt();
                stats.minPhysicalDamage = packet.readInt();
                stats.maxPhysicalDamage = packet.readInt();
                stats.minMagicDamage = packet.readInt();
                stats.maxMagicDamage = packet.readInt();
                stats.physicalDefense = packet.readInt();
                stats.magicDefense = packet.readInt();
                stats.lifeRaised = packet.readInt();
                stats.manaRaised = packet.readInt();
                stats.hittingAbility = packet.readInt();
                stats.evadingAbility = packet.readInt();
                stats.attackTime = packet.readShort();
                stats.stepTime = packet.readShort();
                stats.attackRange = packet.readShort();
                // Only attach the stats when the slot still holds the announced item.
                if (bagItem != null && intField(bagItem, "id") == itemId) {
                    STATS.put(bagItem, stats);
                }
            }
            // Runs once after all records and calls the registered hero's public no-argument
            // refresh reflectively; with no registered hero nothing is refreshed.
            Object hero = DEPOT_HEROES.get(depotPanel);
            if (hero != null) {
                Method refresh = hero.getClass().getMethod("refresh");
                refresh.invoke(hero);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Adds the badge's stats on top of the current field values, so calling it twice adds them
     * twice; the fields must hold freshly computed base values before each call.
     */
    public static void applyClientStats(Object mainView) {
        try {
            Object root = field(mainView, "equipment");
            Object fashion = field(root, "badge");
            Stats stats = (Stats) STATS.get(fashion);
            if (stats == null) {
                return;
            }
            // Example: strength 10, dexterity 4 and minPhysicalDamage 20 give 20 + 20 + 8 = 48;
            // maxPhysicalDamage 30 gives 30 + 50 + 8 = 88.
            int minPhysical = stats.minPhysicalDamage + stats.strength * 2 + stats.dexterity * 2;
            int maxPhysical = stats.maxPhysicalDamage + stats.strength * 5 + stats.dexterity * 2;
            int minMagic = stats.minMagicDamage + stats.wisdom * 3;
            int maxMagic = stats.maxMagicDamage + stats.wisdom * 5;
            int physicalDefense = stats.physicalDefense + stats.dexterity * 2;
            int magicDefense = stats.magicDefense + stats.wisdom * 2;
            // Each value goes into two differently named fields; add skips zero deltas without any
            // lookup, so a missing field only throws, and stops the remaining adds, when its delta
            // is nonzero.
            add(mainView, "minAttack", minPhysical);
            add(mainView, "maxAttack", maxPhysical);
            add(mainView, "minMagic", minMagic);
            add(mainView, "maxMagic", maxMagic);
            add(mainView, "defense", physicalDefense);
            add(mainView, "resistance", magicDefense);
            add(mainView, "minPhysicalAttack", minPhysical);
            add(mainView, "maxPhysicalAttack", maxPhysical);
            add(mainView, "minMagicAttack", minMagic);
            add(mainView, "maxMagicAttack", maxMagic);
            add(mainView, "physicalDefense", physicalDefense);
            add(mainView, "magicDefense", magicDefense);
            // With strength 10 and lifeRaised 100 this adds 100 + 450 = 550 to maxHp.
            add(mainView, "maxHp", stats.lifeRaised + stats.strength * 45);
            add(mainView, "maxMana", stats.manaRaised + stats.wisdom * 25);
            add(mainView, "hit", stats.hittingAbility + stats.dexterity);
            add(mainView, "evade", stats.evadingAbility + stats.dexterity);
            add(mainView, "attackTime", stats.attackTime);
            add(mainView, "walkSpeed", stats.stepTime);
            add(mainView, "attackRange", stats.attackRange);
            // Negative stats can lower the caps, so current hp and mana are pulled down to them;
            // they are never raised here.
            if (intField(mainView, "hp") > intField(mainView, "maxHp")) {
                setIntField(mainView, "hp", intField(mainView, "maxHp"));
            }
            if (intField(mainView, "mana") > intField(mainView, "maxMana")) {
                setIntField(mainView, "mana", intField(mainView, "maxMana"));
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Returns false only when the item has no stats; once stats exist it returns true even if
     * appending failed partway.
     */
    public static boolean appendTooltip(Object tooltip, Object fashion) {
        Stats stats = (Stats) STATS.get(fashion);
        if (stats == null) {
            return false;
        }
        try {
            appendBonus(tooltip, "\u5f3a\u58ee", stats.strength);
            appendBonus(tooltip, "\u654f\u6377", stats.dexterity);
            appendBonus(tooltip, "\u667a\u6167", stats.wisdom);
            // Damage is shown as one min-max line, and only when either end is nonzero.
            if (stats.minPhysicalDamage != 0 || stats.maxPhysicalDamage != 0) {
                appendLine(tooltip, "\u7269\u7406\u653b\u51fb\uff1a"
                        + stats.minPhysicalDamage + "-" + stats.maxPhysicalDamage, -16711936);
            }
            if (stats.minMagicDamage != 0 || stats.maxMagicDamage != 0) {
                appendLine(tooltip, "\u9b54\u6cd5\u653b\u51fb\uff1a"
                        + stats.minMagicDamage + "-" + stats.maxMagicDamage, -16711936);
            }
            appendBonus(tooltip, "\u7269\u7406\u9632\u5fa1", stats.physicalDefense);
            appendBonus(tooltip, "\u9b54\u6cd5\u9632\u5fa1", stats.magicDefense);
            appendBonus(tooltip, "\u751f\u547d\u4e0a\u9650", stats.lifeRaised);
            appendBonus(tooltip, "\u9b54\u6cd5\u4e0a\u9650", stats.manaRaised);
            appendBonus(tooltip, "\u547d\u4e2d", stats.hittingAbility);
            appendBonus(tooltip, "\u95ea\u907f", stats.evadingAbility);
            appendInterval(tooltip, "\u653b\u51fb\u95f4\u9694", stats.attackTime);
            appendInterval(tooltip, "\u79fb\u52a8\u95f4\u9694", stats.stepTime);
            appendBonus(tooltip, "\u653b\u51fb\u8ddd\u79bb", stats.attackRange);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return true;
    }

    /**
     * The sign picks one of two prefixes and only the magnitude is shown, so -50 and 50 both
     * display 50 with different prefixes; zero adds nothing.
     */
    private static void appendInterval(Object tooltip, String label, int value) throws Exception {
        if (value != 0) {
            appendLine(tooltip, (value < 0 ? "\u7f29\u77ed" : "\u5ef6\u957f")
                    + label + "\uff1a" + Math.abs(value), -16711936);
        }
    }

    /**
     * Positive values get an explicit plus, negatives keep their own minus sign, and zero adds
     * nothing.
     */
    private static void appendBonus(Object tooltip, String label, int value) throws Exception {
        if (value != 0) {
            appendLine(tooltip, label + "\uff1a" + (value > 0 ? "+" : "") + value, -16711936);
        }
    }

    private static void appendLine(Object tooltip, String text, int color) throws Exception {
        // getDeclaredMethod searches only the tooltip's own class, not its superclasses, and the
        // lookup repeats for every line.
        Method append = tooltip.getClass().getDeclaredMethod("addLine", String.class, Integer.TYPE);
        append.setAccessible(true);
        append.invoke(tooltip, text, new Integer(color));
    }

    private static Object depotItem(Object depotPanel, int slot) throws Exception {
        // Slots 0 to 95 index the bag array; 10001 selects field badge; anything else gives null.
        if (slot >= 0 && slot < 96) {
            Object[] items = (Object[]) field(depotPanel, "items");
            return items[slot];
        }
        return slot == 10001 ? field(depotPanel, "badge") : null;
    }

    /**
     * Read-modify-write of an int field; a zero delta skips reflection entirely.
     */
    private static void add(Object target, String name, int delta) throws Exception {
        if (delta != 0) {
            setIntField(target, name, intField(target, name) + delta);
        }
    }

    private static int intField(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    private static Object field(Object target, String name) throws Exception {
        return findField(target.getClass(), name).get(target);
    }

    private static void setIntField(Object target, String name, int value) throws Exception {
        findField(target.getClass(), name).setInt(target, value);
    }

    /**
     * Walks from type up through its superclasses, caching and opening the first declared match;
     * throws NoSuchFieldException with the name when no class declares it.
     */
    private static Field findField(Class type, String name) throws Exception {
        String key = type.getName() + "#" + name;
        Field cached = (Field) FIELD_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Class cursor = type;
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                FIELD_CACHE.put(key, field);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Plain holder for one record; itemId is the item announced in the packet, and the last three
     * fields come from 16-bit reads.
     */
    public static final class Stats {
        public int itemId;
        public int strength;
        public int dexterity;
        public int wisdom;
        public int minPhysicalDamage;
        public int maxPhysicalDamage;
        public int minMagicDamage;
        public int maxMagicDamage;
        public int physicalDefense;
        public int magicDefense;
        public int lifeRaised;
        public int manaRaised;
        public int hittingAbility;
        public int evadingAbility;
        public int attackTime;
        public int stepTime;
        public int attackRange;
    }
}
