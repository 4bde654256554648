package game;

import app.util.PacketBuffer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static holder that keeps per-object collection bonus arrays and adds them onto player fields by
 * reflection.
 */
public final class CollectionClient {
    public static final String MARKER = "ANYING_COLLECTION_RUNTIME_V2";
    /**
     * Weak keys: the object passed to read maps to its 11-int bonus array, and the entry can go
     * once that key object is unreachable.
     */
    private static final Map STATES = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Maps each player to the exact array last applied to it, possibly null; changed compares it
     * by reference.
     */
    private static final Map APPLIED = Collections.synchronizedMap(new WeakHashMap());
    public static final String ANYING_PLAYER_COPY_REVIEW_V1 = "ANYING_PLAYER_COPY_REVIEW_V1";

    private CollectionClient() {}

    /**
     * The caller object becomes the key, so apply only finds these bonuses if the player's
     * equipment field holds this same object.
     */
    public static void read(Object caller, app.util.PacketBuffer input) {
        // protocol header "COL2"
        if (input.readInt() != 0x434F4C32) throw new IllegalArgumentException("收藏协议版本不匹配");
        int amount = input.readInt();
        // Counts from 0 to 4096 inclusive are accepted; anything else stops reading before any
        // state is stored.
        if (amount < 0 || amount > 4096) throw new IllegalArgumentException("收藏条目数无效");
        // The entry ids and the four ints after them are read only to advance the buffer.
        for (int index = 0; index < amount; index++) input.readInt();
        for (int index = 0; index < 4; index++) input.readInt();
        int[] bonuses = new int[11];
        for (int index = 0; index < bonuses.length; index++) bonuses[index] = input.readInt();
        STATES.put(caller, bonuses);
    }

    public static void apply(Object player) {
        try {
            // The equipment field is looked up on the player's class and its superclasses.
            Object identity = findField(player.getClass(), "equipment").get(player);
            int[] bonus = (int[])STATES.get(identity);
            // Recorded before the null check, so a missing bonus still counts as applied.
            APPLIED.put(player, bonus);
            Field wingField = WingClient.class.getDeclaredField("EQUIPPED"); wingField.setAccessible(true);
            WingItem wing = (WingItem)((java.util.Map)wingField.get(null)).get(identity);
            // The wing's attack delay is added even when no collection bonus exists.
            if (wing != null && wing.attackDelay != 0) addToField(player, "attackDelay", wing.attackDelay);
            if (bonus == null) return;
            // Additions stack on current values, so calling apply twice adds everything twice.
            addToField(player, "maxHp", bonus[0]);
            addToField(player, "maxMana", bonus[1]);
            // each of the six bonuses at 2..7 is added to two fields
            String[] fields = {"minAttack", "maxAttack", "minMagic", "maxMagic", "defense", "resistance", "minPhysicalAttack", "maxPhysicalAttack", "minMagicAttack", "maxMagicAttack", "physicalDefense", "magicDefense"};
            // index % 6 pairs entry k with entry k+6. For example, "minAttack" and "minPhysicalAttack" both receive
            // bonus[2].
            for (int index = 0; index < fields.length; index++)
                addToField(player, fields[index], bonus[2 + index % 6]);
            addToField(player, "attackDelay", bonus[9]);
            addToField(player, "walkSpeed", bonus[10]);
        } catch (Exception e) {
            throw new IllegalStateException("收藏属性无法更新", e);
        }
    }

    public static boolean changed(Object player, Object identity) {
        // True when nothing was recorded or a later read stored a new array, since the check
        // compares references, not contents.
        return !APPLIED.containsKey(player) || APPLIED.get(player) != STATES.get(identity);
    }

    public static void appendRareTooltip(Object lines, Object item) {
        // Only wings and titles show a line, and a zero value shows nothing.
        int value = item instanceof WingItem ? ((WingItem)item).attackDelay : item instanceof TitleItem ? ((TitleItem)item).doubleDamageRate : 0;
        if (value == 0) return;
        String text = item instanceof WingItem ? "攻击间隔：" + value + "毫秒" : "暴击率：+" + value + "%";
        try { Method method = MountClient.class.getDeclaredMethod("appendLine", new Class[] { Object.class, String.class, Integer.TYPE }); method.setAccessible(true); method.invoke(null, new Object[] { lines, text, Integer.valueOf(0xFF00FF00) }); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static Field findField(Class type, String name) throws Exception {
        // Climbs superclasses until the name is found, else throws NoSuchFieldException.
        while (type != null) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field; }
            catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }

    private static void addToField(Object player, String name, int value) throws Exception {
        // Summing in long then clamping avoids wraparound: 2147483000 plus 1000 becomes
        // 2147483647.
        Field field = findField(player.getClass(), name); long next = (long)field.getInt(player) + (long)value;
        field.setInt(player, (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, next)));
    }
}
