/*
 * Keeps client-side gem data for native items: socket gem ids, opened-socket counts and
 * perfection. The data lives in weak maps keyed by the item object and in strong maps keyed by an
 * "id:uid" string, which serve as the fallback lookup. The maps are filled from item, full-item,
 * depot, hero and RESULT packets. Tooltip, slot-drawing, stat and score methods then read them, so
 * lookups before any read return empty sockets, zero opened and perfection 100. Primary-stat
 * bonuses are written into hero fields and remembered per hero, so each apply must be undone by a
 * remove before the next apply. Request methods send panel actions through PetClient.sendPacket.
 */
package game;

import app.ui.panel.GameContext;

import app.util.PacketBuffer;
import app.ui.RenderCanvas;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class GemClient {
    public static final String EQUIPMENT_PERFECTION_MARKER =
            "ANYING_EQUIPMENT_PERFECTION_CLIENT_V1";

    /**
     * handle reacts only to RESULT. requestState sends OPEN, OPEN_DRILL_PANEL or
     * OPEN_REMOVE_PANEL, and the other request methods send SOCKET, OPEN_SOCKET and REMOVE.
     */
    public static final int OPEN = 1922;
    public static final int SOCKET = 1923;
    public static final int RESULT = 1924;
    public static final int OPEN_SOCKET = 1925;
    public static final int OPEN_DRILL_PANEL = 1926;
    public static final int REMOVE = 1992;
    public static final int OPEN_REMOVE_PANEL = 1993;

    /**
     * Panel modes come from the first byte of a RESULT packet. MODE_DRILL is also the
     * Definition.kind that marks a drill rather than a gem.
     */
    static final int MODE_GEM = 1;
    static final int MODE_DRILL = 2;
    static final int MODE_REMOVE = 3;

    /**
     * Every socket array built here has MAX_SOCKETS entries, and opened counts are clamped to it.
     * Perfection outside MIN..MAX is replaced by DEFAULT both when read from packets and when
     * looked up.
     */
    private static final int MAX_SOCKETS = 6;
    private static final int MIN_PERFECTION = 50;
    private static final int MAX_PERFECTION = 150;
    private static final int DEFAULT_PERFECTION = 100;
    /**
     * The identity maps SOCKETS, OPENED and PERFECTION are weak, so an entry goes once its item
     * object is collected. The *_BY_INSTANCE maps hold "id:uid" string keys strongly and answer
     * for a different object with the same id and uid. Writers normally update both.
     */
    private static final Map SOCKETS = Collections.synchronizedMap(new WeakHashMap());
    private static final Map OPENED = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Gem and drill definitions by id, filled by readState and readNetwork. Nothing in this class
     * removes entries, and readNetwork updates existing entries in place.
     */
    private static final Map DEFINITIONS = Collections.synchronizedMap(new HashMap());
    /**
     * Set by prepareTooltip, read by drawTooltipSlots and cleared by clearTooltip, so icons are
     * drawn only for a tooltip prepared with at least one opened socket.
     */
    private static final Map TOOLTIP_STATES = Collections.synchronizedMap(new WeakHashMap());
    private static final Map SOCKETS_BY_INSTANCE = Collections.synchronizedMap(new HashMap());
    private static final Map OPENED_BY_INSTANCE = Collections.synchronizedMap(new HashMap());
    private static final Map PERFECTION = Collections.synchronizedMap(new WeakHashMap());
    private static final Map PERFECTION_BY_INSTANCE = Collections.synchronizedMap(new HashMap());
    /**
     * Per hero, the three totals last added by applyClientPrimaryStats, so
     * removeClientPrimaryStats can subtract exactly what was added.
     */
    private static final Map CLIENT_PRIMARY_STATS =
            Collections.synchronizedMap(new WeakHashMap());
    /**
     * Replaced by each parsed RESULT packet. volatile makes the new reference visible to other
     * threads without locking.
     */
    private static volatile State state = new State();

    private GemClient() {
    }

    /**
     * Returns false for any other opcode so the caller can route it elsewhere. For RESULT it
     * always returns true, even when parsing fails and an error panel is shown. The steps run in
     * order: parse, copy sockets into the native items, then open the panel.
     */
    public static boolean handle(Object root, int opcode, Object buffer) {
        if (opcode != RESULT) {
            return false;
        }
        try {
            // If readState throws, the assignment does not happen and the previous State stays in
            // place.
            state = readState((PacketBuffer) buffer);
            syncStateToNative(root, state);
            showPanel(root, state);
        } catch (Throwable e) {
            e.printStackTrace();
            GemPanel.showError(root, "宝石面板数据解析失败");
        }
        return true;
    }

    /**
     * Copies the socket, opened-count and perfection state of a native item onto its copy.
     */
    public static void copySockets(Object target, Object source) {
        // Copies by lookup, so the source may be matched by identity or by its instance key. When
        // the source has no socket data, only the target's identity entry is removed. Opened and
        // perfection are always written, falling back to 0 and 100.
        try {
            int[] sockets = sockets(source);
            debugItem("copy source=" + System.identityHashCode(source)
                    + " target=" + System.identityHashCode(target), target, sockets);
            if (sockets == null) {
                SOCKETS.remove(target);
            } else {
                // Each map gets its own six-entry copy, so a later change to one array cannot
                // alter the source or the other map.
                SOCKETS.put(target, copy(sockets));
                SOCKETS_BY_INSTANCE.put(instanceKey(target), copy(sockets));
            }
            int opened = openedSockets(source);
            OPENED.put(target, new Integer(opened));
            OPENED_BY_INSTANCE.put(instanceKey(target), new Integer(opened));
            int perfection = perfection(source);
            PERFECTION.put(target, new Integer(perfection));
            PERFECTION_BY_INSTANCE.put(instanceKey(target), new Integer(perfection));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Item packets carry the opened socket ids with their gem definitions
     * and the equipment's current perfection.
     */
    public static void readNetwork(Object target, Object buffer) {
        // Wire layout: a byte opened count (0..6), then one int per opened slot. Each nonzero id
        // is followed by a byte icon and four (byte type, int value) pairs, and the packet ends
        // with a byte perfection. The whole payload is read before the kind check, so the buffer
        // stays aligned for non-equipment targets too.
        try {
            PacketBuffer packetBuffer = (PacketBuffer) buffer;
            int opened = packetBuffer.readByte();
            // The exception is caught and printed below, and the target's stored state is left as
            // it was.
            if (opened < 0 || opened > MAX_SOCKETS) {
                throw new IllegalArgumentException("socket count " + opened);
            }
            // Slots from index opened up to 5 stay 0, so sockets[i] is meaningful only for i <
            // opened.
            int[] sockets = new int[MAX_SOCKETS];
            for (int i = 0; i < opened; i++) {
                sockets[i] = packetBuffer.readInt();
                if (sockets[i] != 0) {
                    Definition definition = (Definition) DEFINITIONS.get(new Integer(sockets[i]));
                    // An id not yet known gets a placeholder definition with a default name and
                    // kind 0. A known one keeps its name, kind and fee, and only its icon and
                    // effects are overwritten.
                    if (definition == null) {
                        definition = new Definition();
                        definition.id = sockets[i];
                        definition.name = "已镶嵌宝石";
                    }
                    definition.icon = packetBuffer.readByte();
                    for (int j = 0; j < 4; j++) {
                        definition.types[j] = packetBuffer.readByte();
                        definition.values[j] = packetBuffer.readInt();
                    }
                    DEFINITIONS.put(new Integer(definition.id), definition);
                }
            }
            // For example, 0 or 200 becomes 100, while 50 and 150 are kept.
            int perfection = packetBuffer.readByte();
            if (perfection < MIN_PERFECTION || perfection > MAX_PERFECTION) {
                perfection = DEFAULT_PERFECTION;
            }
            // Only kinds 1, 2 and 3 carry sockets. Other targets lose their identity socket and
            // perfection entries, but the instance-key and opened entries are left untouched.
            int location = intField(target, "kind");
            if (location != 1 && location != 2 && location != 3) {
                SOCKETS.remove(target);
                PERFECTION.remove(target);
                return;
            }
            // The identity map keeps the freshly built array itself, and the instance map gets a
            // copy.
            SOCKETS.put(target, sockets);
            SOCKETS_BY_INSTANCE.put(instanceKey(target), copy(sockets));
            OPENED.put(target, new Integer(opened));
            OPENED_BY_INSTANCE.put(instanceKey(target), new Integer(opened));
            PERFECTION.put(target, new Integer(perfection));
            PERFECTION_BY_INSTANCE.put(instanceKey(target), new Integer(perfection));
            debugItem("read identity=" + System.identityHashCode(target), target, sockets);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the equipment perfection value appended to a full-item packet.
     * The socket ids are read by readNetwork/readDepotNetwork.
     */
    public static void readFullNetwork(Object target, Object buffer) {
        // The byte is consumed before the kind check, so the buffer advances by one byte for every
        // target.
        try {
            int perfection = ((PacketBuffer) buffer).readByte();
            int location = intField(target, "kind");
            if (location != 1 && location != 2 && location != 3) {
                return;
            }
            if (perfection < MIN_PERFECTION || perfection > MAX_PERFECTION) {
                perfection = DEFAULT_PERFECTION;
            }
            PERFECTION.put(target, new Integer(perfection));
            PERFECTION_BY_INSTANCE.put(instanceKey(target), new Integer(perfection));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the socket data of depot items followed by fashion data,
     * then refreshes the primary stats of the heroes owning this depot.
     */
    public static void readDepotNetwork(Object hero, Object buffer) {
        try {
            PacketBuffer packetBuffer = (PacketBuffer) buffer;
            // A zero flag means no socket section. The method then returns before the fashion data
            // is read and before stats are refreshed.
            if (packetBuffer.readByte() == 0) {
                return;
            }
            // Each of the up to 106 entries is an int depot position followed by a readNetwork
            // payload. When depotItem gives null, readNetwork still reads the payload and then
            // fails on the kind lookup, which it catches, so later entries stay aligned.
            int count = packetBuffer.readShort();
            if (count < 0 || count > 106) {
                throw new IllegalArgumentException("depot socket count " + count);
            }
            for (int i = 0; i < count; i++) {
                readNetwork(depotItem(hero, packetBuffer.readInt()), packetBuffer);
            }
            // Fashion data follows the socket entries in the same buffer, so it must be read after
            // them.
            FashionClient.readDepotNetwork(hero, buffer);
            refreshClientPrimaryStats(hero);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Reads the hero's depot data and reapplies the gem primary attributes. */
    public static void readHeroNetwork(Object hero, Object buffer) {
        // The hero's "equipment" object is the depot. It is registered with FashionClient before
        // reading. The explicit remove and apply afterwards cover a hero not yet in
        // CLIENT_PRIMARY_STATS, which refreshClientPrimaryStats would skip.
        try {
            Object depot = reflectedField(hero, "equipment").get(hero);
            FashionClient.registerHero(depot, hero);
            readDepotNetwork(depot, buffer);
            removeClientPrimaryStats(hero);
            applyClientPrimaryStats(hero);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static Object depotItem(Object hero, int position) throws Exception {
        // Positions 0..95 index the "items" array. The ten special positions 10002..10011 map to
        // fields "pet" through "cape". Any other position yields null.
        if (position >= 0 && position < 96) {
            return ((Object[]) (Object[]) reflectedField(hero, "items").get(hero))[position];
        }
        int special = position == 10002 ? 0 : position == 10003 ? 1
                : position == 10004 ? 2 : position == 10005 ? 3
                : position == 10006 ? 4 : position == 10007 ? 5
                : position == 10008 ? 6 : position == 10009 ? 7
                : position == 10010 ? 8 : position == 10011 ? 9 : -1;
        String field = special == 0 ? "pet" : special == 1 ? "primaryWeapon" : special == 2 ? "secondaryWeapon"
                : special == 3 ? "tertiaryWeapon" : special == 4 ? "quaternaryWeapon" : special == 5 ? "helmet"
                : special == 6 ? "chestplate" : special == 7 ? "gloves"
                : special == 8 ? "boots" : special == 9 ? "cape" : null;
        return field == null ? null : reflectedField(hero, field).get(hero);
    }

    /**
     * Reapplies bonuses for every remembered hero whose "equipment" object is this depot. Heroes
     * that never had applyClientPrimaryStats run are not touched.
     */
    private static void refreshClientPrimaryStats(Object depot) throws Exception {
        Object[] heroes;
        // The keys are copied to an array while holding the map's lock, because remove and apply
        // change the map during the loop.
        synchronized (CLIENT_PRIMARY_STATS) {
            heroes = CLIENT_PRIMARY_STATS.keySet().toArray();
        }
        for (int i = 0; i < heroes.length; i++) {
            Object hero = heroes[i];
            if (hero != null && reflectedField(hero, "equipment").get(hero) == depot) {
                removeClientPrimaryStats(hero);
                applyClientPrimaryStats(hero);
            }
        }
    }

    /**
     * The player is fetched through PetPanel.call "getPlayer", and a null player ends the sync. A
     * State item updates a native item only when the depot position resolves and the native "id"
     * matches. Its capacity becomes the opened count, and perfection is not changed.
     */
    private static void syncStateToNative(Object root, State source) throws Exception {
        Object context = PetPanel.call(root, "getPlayer");
        if (context == null) {
            return;
        }
        Object depot = reflectedField(context, "equipment").get(context);
        for (int i = 0; i < source.equipments.size(); i++) {
            Item item = (Item) source.equipments.get(i);
            Object nativeItem = depotItem(depot, item.position);
            if (nativeItem != null && intField(nativeItem, "id") == item.id) {
                int[] sockets = copy(item.sockets);
                SOCKETS.put(nativeItem, sockets);
                SOCKETS_BY_INSTANCE.put(instanceKey(nativeItem), copy(sockets));
                OPENED.put(nativeItem, new Integer(item.capacity));
                OPENED_BY_INSTANCE.put(instanceKey(nativeItem), new Integer(item.capacity));
            }
        }
        refreshClientPrimaryStats(depot);
    }

    /**
     * Gem and drill description lines are added only for kind 5 items whose id has a definition.
     * Any failure is swallowed, so the tooltip may end up with only some of its lines.
     */
    public static void appendTooltip(Object tooltip, Object item) {
        try {
            if (intField(item, "kind") != 5) {
                return;
            }
            int id = intField(item, "id");
            Definition definition = (Definition) DEFINITIONS.get(new Integer(id));
            if (definition != null) {
                // Only kind MODE_DRILL produces the drill text. Every other kind, including 0 from
                // placeholder definitions, is described as a gem.
                if (definition.kind == MODE_DRILL) {
                    append(tooltip, "类型：装备开孔器", 0xFFFFFFFF);
                    append(tooltip, "依次开孔成功率：70%、55%、40%、25%、10%、5%", 0xFF00FF00);
                    append(tooltip, "每次尝试消耗一个，失败也会消耗", 0xFFFF0000);
                } else {
                    append(tooltip, "类型：宝石", 0xFFFFFFFF);
                    appendEffects(tooltip, definition, 0xFF00FF00);
                    append(tooltip, "镶嵌费用：" + definition.fee + " 金币", 0xFFFFFFFF);
                    append(tooltip, "摘除时降一级返还，一级原级返还", 0xFFFF0000);
                }
            }
            int[] sockets = sockets(item);
            int hostKind = intField(item, "kind");
            int hostGrade = intField(item, "quality");
            if ((hostKind == 1 || hostKind == 2 || hostKind == 3) && sockets != null) {
                int opened = openedSockets(item);
                int limit = Math.max(1, Math.min(MAX_SOCKETS, hostGrade + 1));
                append(tooltip, "宝石孔位：已开 " + opened + " / 上限 " + limit, 0xFFFFFFFF);
                for (int i = 0; i < opened; i++) {
                    Definition gem = (Definition) DEFINITIONS.get(new Integer(sockets[i]));
                    append(tooltip, "  " + (i + 1) + ". "
                            + (gem == null ? "空槽" : gem.name),
                            gem == null ? 0xFF808080 : 0xFF00FF00);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Appends the perfection, socket and gem effect lines and moves them above the
     * trailing green lines of the native tooltip; drawTooltipSlots draws the socket icons.
     */
    public static void prepareTooltip(Object tooltip, Object item) {
        // Non-equipment items are handed to appendTooltip and get no slot state.
        try {
            int location = intField(item, "kind");
            int[] sockets = sockets(item);
            debugItem("tooltip identity=" + System.identityHashCode(item), item, sockets);
            if (location != 1 && location != 2 && location != 3) {
                appendTooltip(tooltip, item);
                TOOLTIP_STATES.remove(tooltip);
                return;
            }
            // Without socket data the opened count is 0, which also suppresses the blank icon rows
            // and the slot state.
            int opened = sockets == null ? 0 : openedSockets(item);
            // limit is quality + 1 clamped to 1..6: quality 2 gives 3, quality 9 gives 6 and
            // quality -3 gives 1.
            int limit = Math.max(1, Math.min(MAX_SOCKETS, intField(item, "quality") + 1));
            // Indexed by effect type. Index 0 and types of 14 or more are ignored, and values of
            // repeated types add up.
            int[] effects = new int[14];
            for (int i = 0; sockets != null && i < opened; i++) {
                Definition definition = (Definition) DEFINITIONS.get(new Integer(sockets[i]));
                if (definition != null) {
                    for (int j = 0; j < definition.types.length; j++) {
                        int type = definition.types[j];
                        if (type > 0 && type < effects.length) {
                            effects[type] += definition.values[j];
                        }
                    }
                }
            }
            int count = reflectedInt(tooltip, "lineCount");
            String[] lines = (String[]) (String[]) reflectedField(tooltip, "lines").get(tooltip);
            int[] colors = (int[]) (int[]) reflectedField(tooltip, "colours").get(tooltip);
            int insertAt = count;
            for (int i = count; i > 0 && colors[i - 1] == 0xFF00FF00; i--) {
                insertAt = i - 1;
            }
            int perfection = perfection(item);
            // append always adds at the end. The rotation below moves these new lines to insertAt.
            append(tooltip, "完美度：" + perfection + "%", perfectionColor(perfection));
            int holeLine = -1;
            if (sockets != null) {
                /* Two blank rows reserve space for the socket icons drawn by drawTooltipSlots. */
                append(tooltip, "宝石孔位：已开 " + opened + " / 上限 " + limit, 0xFFFFFFFF);
                if (opened > 0) {
                    // After the rotation, line insertAt holds perfection and insertAt + 1 the
                    // socket count, so insertAt + 2 is the first blank row.
                    holeLine = insertAt + 2;
                    append(tooltip, "", 0xFFFFFFFF);
                    append(tooltip, "", 0xFFFFFFFF);
                }
            }
            for (int type = 1; type < effects.length; type++) {
                if (effects[type] != 0) {
                    append(tooltip, "宝石属性：" + effectName(type) + " +" + effects[type],
                            0xFF00FF00);
                }
            }
            // The fields are read again after the appends, so the rotation works on the arrays the
            // tooltip holds now.
            int newCount = reflectedInt(tooltip, "lineCount");
            lines = (String[]) (String[]) reflectedField(tooltip, "lines").get(tooltip);
            colors = (int[]) (int[]) reflectedField(tooltip, "colours").get(tooltip);
            int movedCount = newCount - count;
            String[] movedLines = new String[movedCount];
            int[] movedColors = new int[movedCount];
            System.arraycopy(lines, count, movedLines, 0, movedCount);
            System.arraycopy(colors, count, movedColors, 0, movedCount);
            int tail = count - insertAt;
            if (tail > 0) {
                System.arraycopy(lines, insertAt, lines, insertAt + movedCount, tail);
                System.arraycopy(colors, insertAt, colors, insertAt + movedCount, tail);
            }
            System.arraycopy(movedLines, 0, lines, insertAt, movedCount);
            System.arraycopy(movedColors, 0, colors, insertAt, movedCount);
            Field width = reflectedField(tooltip, "width");
            // The width is raised to at least 198 and never lowered.
            if (width.getInt(tooltip) < 198) {
                width.setInt(tooltip, 198);
            }
            if (opened > 0 && sockets != null) {
                // The sockets are copied, so later socket updates do not change a tooltip already
                // prepared.
                TOOLTIP_STATES.put(tooltip, new TooltipState(holeLine, opened, copy(sockets)));
            } else {
                TOOLTIP_STATES.remove(tooltip);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Clearing the state on failure keeps drawTooltipSlots from drawing icons for a
            // half-built tooltip.
            TOOLTIP_STATES.remove(tooltip);
        }
    }

    /**
     * Removes the primary attribute bonuses last added to the hero by applyClientPrimaryStats.
     */
    public static void removeClientPrimaryStats(Object hero) {
        try {
            // remove both returns and clears the entry, so a second call subtracts nothing.
            int[] old = (int[]) (int[]) CLIENT_PRIMARY_STATS.remove(hero);
            if (old == null) {
                return;
            }
            // Fields strength, dexterity and wisdom hold the totals for effect types 1, 2 and 3, in that order. They
            // must match the indices used by applyClientPrimaryStats.
            setIntField(hero, "strength", intField(hero, "strength") - old[0]);
            setIntField(hero, "dexterity", intField(hero, "dexterity") - old[1]);
            setIntField(hero, "wisdom", intField(hero, "wisdom") - old[2]);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds without subtracting first, so two calls in a row add twice while the map keeps only the
     * last totals. Call removeClientPrimaryStats first, or use reapplyClientPrimaryStats.
     */
    public static void applyClientPrimaryStats(Object hero) {
        try {
            int[] totals = new int[3];
            Object depot = reflectedField(hero, "equipment").get(hero);
            // Every field of the depot and of its superclasses is scanned. Only values whose class
            // name starts with "app.equipment." are treated as items. Values whose class has no "kind" field
            // are skipped.
            for (Class type = depot.getClass(); type != null; type = type.getSuperclass()) {
                Field[] fields = type.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    fields[i].setAccessible(true);
                    Object item = fields[i].get(depot);
                    // Array fields, such as the "items" array, have runtime class names starting
                    // with "[", so only single-item fields are counted.
                    if (item == null || item.getClass().getName().indexOf("app.equipment.") != 0) {
                        continue;
                    }
                    int location;
                    try {
                        location = intField(item, "kind");
                    } catch (Throwable ignored) {
                        continue;
                    }
                    if (location != 1 && location != 2 && location != 3) {
                        continue;
                    }
                    int[] sockets = sockets(item);
                    if (sockets == null) {
                        continue;
                    }
                    int opened = openedSockets(item);
                    for (int j = 0; j < opened; j++) {
                        Definition definition = (Definition) DEFINITIONS
                                .get(new Integer(sockets[j]));
                        if (definition == null) {
                            continue;
                        }
                        for (int k = 0; k < definition.types.length; k++) {
                            int effect = definition.types[k];
                            // Only effect types 1..3 count here. For example, a gem with types {1,
                            // 3, 0, 0} and values {5, 2, 0, 0} adds 5 strength and 2 wisdom.
                            if (effect >= 1 && effect <= 3) {
                                totals[effect - 1] += definition.values[k];
                            }
                        }
                    }
                }
            }
            setIntField(hero, "strength", intField(hero, "strength") + totals[0]);
            setIntField(hero, "dexterity", intField(hero, "dexterity") + totals[1]);
            setIntField(hero, "wisdom", intField(hero, "wisdom") + totals[2]);
            CLIENT_PRIMARY_STATS.put(hero, totals);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Removal must come first so the previous totals are subtracted before new ones are added.
     */
    public static void reapplyClientPrimaryStats(Object hero) {
        removeClientPrimaryStats(hero);
        applyClientPrimaryStats(hero);
    }

    public static void clearTooltip(Object tooltip) {
        TOOLTIP_STATES.remove(tooltip);
    }

    /**
     * Draws one frame and, where the gem is known, one icon for each opened socket of a prepared
     * tooltip. Any failure is ignored.
     */
    public static void drawTooltipSlots(Object tooltip, Object context, int originX, int originY) {
        TooltipState state = (TooltipState) TOOLTIP_STATES.get(tooltip);
        if (state == null) {
            return;
        }
        try {
            // The socket frame method is looked up by name and by its (?, int, int) signature. The
            // image method is found as the first method named "drawSpriteRegion" with seven parameters. If either
            // lookup fails, that part is not drawn.
            Class slotClass = Class.forName("app.ui.panel.GameContext");
            Method content = null;
            Method[] slotMethods = slotClass.getMethods();
            for (int i = 0; i < slotMethods.length; i++) {
                Class[] parameters = slotMethods[i].getParameterTypes();
                if ("drawSlot".equals(slotMethods[i].getName()) && parameters.length == 3
                        && parameters[1] == Integer.TYPE && parameters[2] == Integer.TYPE) {
                    content = slotMethods[i];
                    break;
                }
            }
            Method image = null;
            Method[] imageMethods = context.getClass().getMethods();
            for (int i = 0; i < imageMethods.length; i++) {
                if ("drawSpriteRegion".equals(imageMethods[i].getName())
                        && imageMethods[i].getParameterTypes().length == 7) {
                    image = imageMethods[i];
                    break;
                }
            }
            Object texture = slotClass.getField("iconSheet").get(null);
            int y = originY + state.line * 16;
            for (int i = 0; i < state.capacity; i++) {
                int slotX = originX + i * 30;
                if (content != null) {
                    // drawSlot is invoked with a null target, so a static method is assumed.
                    content.invoke(null, context, new Integer(slotX),
                            new Integer(y));
                }
                Definition definition = (Definition) DEFINITIONS.get(new Integer(state.sockets[i]));
                if (definition != null && image != null) {
                    // The icon's source x is (icon - 1) * 24, so icon 3 reads from x 48, row 420,
                    // size 24 by 24. Sockets with no definition get only the frame.
                    image.invoke(context, texture, new Integer(slotX + 2),
                            new Integer(y + 1), new Integer((definition.icon - 1) * 24),
                            new Integer(420), new Integer(24), new Integer(24));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Layout: byte mode, string message, int money, a short gem count of definitions, a short
     * count of items, then ten optional items, each preceded by a short flag. Definitions are
     * registered before the items so State.add can classify items by id.
     */
    private static State readState(PacketBuffer buffer) {
        State result = new State();
        result.mode = buffer.readByte();
        result.message = buffer.readString();
        result.money = buffer.readInt();
        int gemCount = buffer.readShort();
        for (int i = 0; i < gemCount; i++) {
            Definition definition = new Definition();
            definition.id = buffer.readInt();
            definition.name = buffer.readString();
            definition.kind = buffer.readByte();
            definition.fee = buffer.readInt();
            definition.icon = buffer.readByte();
            for (int j = 0; j < 4; j++) {
                definition.types[j] = buffer.readByte();
                definition.values[j] = buffer.readInt();
            }
            DEFINITIONS.put(new Integer(definition.id), definition);
        }
        int equipmentCount = buffer.readShort();
        for (int i = 0; i < equipmentCount; i++) {
            result.add(readItem(buffer));
        }
        for (int i = 0; i < 10; i++) {
            if (buffer.readShort() != 0) {
                result.add(readItem(buffer));
            }
        }
        return result;
    }

    /**
     * Fixed layout. All six socket ints are always present, whatever the capacity.
     */
    private static Item readItem(PacketBuffer buffer) {
        Item item = new Item();
        item.position = buffer.readInt();
        item.id = buffer.readInt();
        item.name = buffer.readString();
        item.goodsType = buffer.readByte();
        item.quality = buffer.readByte();
        item.icon = buffer.readByte();
        item.amount = buffer.readShort();
        item.limit = buffer.readByte();
        item.capacity = buffer.readByte();
        for (int i = 0; i < MAX_SOCKETS; i++) {
            item.sockets[i] = buffer.readInt();
        }
        return item;
    }

    private static void showPanel(Object root, State snapshot) {
        // GemPanel.show runs later on the AWT event thread, with the snapshot passed here rather
        // than the field that a later packet may replace.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                GemPanel.show(root, snapshot);
            }
        });
    }

    /**
     * The payload is the equipment position byte, then the gem position byte. The return value is
     * whatever sendPacket reports.
     */
    static boolean requestSocket(Object root, int equipPos, int gemPos) {
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeByte(equipPos);
        buffer.writeByte(gemPos);
        return PetClient.sendPacket(root, SOCKET, buffer);
    }

    static boolean requestOpenSocket(Object root, int equipPos, int gemPos) {
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeByte(equipPos);
        buffer.writeByte(gemPos);
        return PetClient.sendPacket(root, OPEN_SOCKET, buffer);
    }

    static boolean requestRemove(Object root, int equipPos, int hole) {
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeByte(equipPos);
        buffer.writeByte(hole);
        return PetClient.sendPacket(root, REMOVE, buffer);
    }

    /**
     * Any mode other than drill or remove, including MODE_GEM, sends OPEN. The payload is always
     * empty.
     */
    static boolean requestState(Object root, int mode) {
        return PetClient.sendPacket(root, mode == MODE_DRILL ? OPEN_DRILL_PANEL
                : mode == MODE_REMOVE ? OPEN_REMOVE_PANEL : OPEN,
                new PacketBuffer());
    }

    /** Builds an Item from a dragged native item. */
    static Item itemFromNativeDrag(int position, Object nativeItem) {
        // Returns null for a negative position, a null item or any reflective failure.
        // Non-equipment kinds keep limit, capacity and sockets at zero.
        if (position < 0 || nativeItem == null) {
            return null;
        }
        try {
            Item result = new Item();
            result.position = position;
            result.id = intField(nativeItem, "id");
            Object name = reflectedField(nativeItem, "name").get(nativeItem);
            result.name = name == null ? "" : String.valueOf(name);
            result.goodsType = intField(nativeItem, "kind");
            result.quality = intField(nativeItem, "quality");
            result.amount = intField(nativeItem, "count");
            if (result.goodsType == 1 || result.goodsType == 2 || result.goodsType == 3) {
                result.limit = Math.max(1, Math.min(MAX_SOCKETS, result.quality + 1));
                result.capacity = openedSockets(nativeItem);
                int[] sockets = sockets(nativeItem);
                if (sockets != null) {
                    System.arraycopy(sockets, 0, result.sockets, 0,
                            Math.min(sockets.length, result.sockets.length));
                }
            }
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void appendEffects(Object tooltip, Definition definition, int color)
            throws Exception {
        // Slots whose type is 0 are skipped.
        for (int i = 0; i < definition.types.length; i++) {
            if (definition.types[i] != 0) {
                append(tooltip, effectName(definition.types[i]) + "：+"
                        + definition.values[i], color);
            }
        }
    }

    static String effectName(int type) {
        String[] names = {"", "强壮", "敏捷", "智慧", "最小物理攻击", "最大物理攻击",
            "最小魔法攻击", "最大魔法攻击", "物理防御", "魔法防御", "生命上限",
            "魔法上限", "命中", "闪避"};
        // Index 0 maps to an empty name, and any type outside 0..13 gets the fallback text.
        return type >= 0 && type < names.length ? names[type] : "未知属性";
    }

    static Definition definition(int id) {
        return (Definition) DEFINITIONS.get(new Integer(id));
    }

    /**
     * Sums the gem effects of an item's opened sockets, indexed by effect type.
     */
    public static int[] scoreEffects(Object item) {
        // Unlike most methods here, failures are rethrown as IllegalStateException rather than
        // printed. An item without socket data returns all zeros.
        int[] result = new int[14];
        try {
            int[] sockets = sockets(item);
            if (sockets == null) {
                return result;
            }
            for (int i = 0; i < Math.min(sockets.length, openedSockets(item)); i++) {
                Definition definition = definition(sockets[i]);
                if (definition == null) {
                    continue;
                }
                for (int j = 0; j < definition.types.length; j++) {
                    if (definition.types[j] > 0 && definition.types[j] < result.length) {
                        result[definition.types[j]] += definition.values[j];
                    }
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read gem score", e);
        }
    }

    /**
     * Gem-only bonus of one attribute type summed over the hero's equipped items.
     */
    public static int displayBonus(Object hero, int type) {
        // Only types 4..13 are counted, because types 1..3 are added to hero fields by
        // applyClientPrimaryStats. A null hero returns 0.
        if (hero == null || type < 4 || type > 13) {
            return 0;
        }
        try {
            Object depot = reflectedField(hero, "equipment").get(hero);
            // Summing in a long keeps overflow out. The total is then clamped to
            // 0..Integer.MAX_VALUE, so a net negative bonus shows as 0.
            long total = 0;
            for (int position = 10002; position <= 10011; position++) {
                Object item = depotItem(depot, position);
                if (item != null) {
                    total += scoreEffects(item)[type];
                }
            }
            return (int) Math.min(Integer.MAX_VALUE, Math.max(0, total));
        } catch (Throwable e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Draws a native attribute number with the gem bonus added.
     */
    public static int drawAttributeNumber(RenderCanvas g, int base, int x, int y,
            Object self, int type) {
        int gem = 0;
        try {
            // The player comes from the "controller" field's getPlayer method. On any failure the
            // bonus stays 0 and the base value is drawn.
            Object owner = reflectedField(self, "controller").get(self);
            gem = displayBonus(owner == null ? null : owner.getClass().getMethod("getPlayer")
                    .invoke(owner), type);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // For example, base 120 with a gem bonus of 15 draws 135, and the long sum keeps values
        // near Integer.MAX_VALUE from wrapping.
        return GameContext.drawNumber(g, (int) Math.min(Integer.MAX_VALUE,
                (long) base + gem), x, y);
    }

    static boolean isDrill(int id) {
        Definition definition = definition(id);
        return definition != null && definition.kind == MODE_DRILL;
    }

    static int lowerTierId(int id) {
        // These three ids map to themselves, and they are also the level-2 targets for tiers 1..3
        // below.
        if (id == 2000000300 || id == 2000000301 || id == 2000000302) {
            return id;
        }
        if (id < 2000010102 || id > 2000011010) {
            return 0;
        }
        // For example, 2000010305 gives tier 3 and level 5, and returns 2000010304.
        int tier = (id - 2000010000) / 100;
        int level = id % 100;
        if (tier < 1 || tier > 10 || level < 1 || level > 10) {
            return 0;
        }
        // Level 1 returns the id itself. Level 2 in tiers 1..3 maps to 2000000299 + tier, so
        // 2000010202 gives 2000000301. Every other level gives id - 1.
        return level == 1 ? id : level > 2 ? id - 1 : level == 2 && tier <= 3
                ? 2000000299 + tier : id - 1;
    }

    static Definition lowerTierDefinition(int id) {
        return definition(lowerTierId(id));
    }

    /**
     * Public wrapper so lowerTierId can be called from outside the package.
     */
    public static int lowerTierIdForTest(int id) {
        return lowerTierId(id);
    }

    private static void append(Object tooltip, String text, int color) throws Exception {
        // getDeclaredMethod looks only at the tooltip's own class, so an addLine inherited from a
        // superclass is not found.
        Method method = tooltip.getClass().getDeclaredMethod("addLine",
                new Class[]{String.class, Integer.TYPE});
        method.setAccessible(true);
        method.invoke(tooltip, new Object[]{text, new Integer(color)});
    }

    private static int intField(Object target, String name) throws Exception {
        // Walks up the class chain and reads the first field declared with that name, throwing
        // NoSuchFieldException if none is found.
        Class type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.getInt(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void setIntField(Object target, String name, int value) throws Exception {
        reflectedField(target, name).setInt(target, value);
    }

    private static int[] sockets(Object item) throws Exception {
        // Returns the stored array itself, not a copy. Callers that keep it make their own copy.
        int[] exact = (int[]) (int[]) SOCKETS.get(item);
        if (exact != null) {
            return exact;
        }
        return (int[]) (int[]) SOCKETS_BY_INSTANCE.get(instanceKey(item));
    }

    private static int openedSockets(Object item) throws Exception {
        Integer value = (Integer) OPENED.get(item);
        if (value == null) {
            value = (Integer) OPENED_BY_INSTANCE.get(instanceKey(item));
        }
        // Missing counts give 0, and stored counts are clamped to 0..6, so 9 reads as 6.
        return value == null ? 0 : Math.max(0, Math.min(MAX_SOCKETS, value.intValue()));
    }

    private static int perfection(Object item) throws Exception {
        Integer value = (Integer) PERFECTION.get(item);
        if (value == null) {
            value = (Integer) PERFECTION_BY_INSTANCE.get(instanceKey(item));
        }
        // For example, a stored 30 or a missing entry reads as 100.
        return value == null || value.intValue() < MIN_PERFECTION
                || value.intValue() > MAX_PERFECTION
                ? DEFAULT_PERFECTION : value.intValue();
    }

    private static int perfectionColor(int value) {
        // Bands: below 80 grey, below 100 white, below 120 green, below 140 0xFF0000FF, below 150
        // 0xFFFF00FF, and only 150 itself gets 0xFFFFFF00.
        if (value < 80) {
            return 0xFF808080;
        }
        if (value < 100) {
            return 0xFFFFFFFF;
        }
        if (value < 120) {
            return 0xFF00FF00;
        }
        if (value < 140) {
            return 0xFF0000FF;
        }
        if (value < 150) {
            return 0xFFFF00FF;
        }
        return 0xFFFFFF00;
    }

    /** Test hook for the bounded perfection lookup. */
    public static int perfectionForTest(Object item) {
        try {
            // Any lookup failure, such as a missing "id" or "uid" field, returns 100.
            return perfection(item);
        } catch (Throwable ignored) {
            return DEFAULT_PERFECTION;
        }
    }

    public static void setPerfectionForTest(Object item, int value) {
        try {
            // Out-of-range values are stored as 100, the same bound the packet readers apply.
            int bounded = value < MIN_PERFECTION || value > MAX_PERFECTION
                    ? DEFAULT_PERFECTION : value;
            PERFECTION.put(item, new Integer(bounded));
            PERFECTION_BY_INSTANCE.put(instanceKey(item), new Integer(bounded));
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    private static String instanceKey(Object item) throws Exception {
        // The instance key joins item id "id" and long field "uid". For example, id 7 with uid 42
        // gives "7:42".
        return intField(item, "id") + ":" + longField(item, "uid");
    }

    private static long longField(Object target, String name) throws Exception {
        return reflectedField(target, name).getLong(target);
    }

    /**
     * Prints the socket state of one fixed item id for diagnostics.
     */
    private static void debugItem(String action, Object item, int[] sockets) {
        // Prints only for items with this one id. A diagnostic failure prints a short message
        // instead of a stack trace.
        try {
            if (intField(item, "id") != 1232000100) {
                return;
            }
            StringBuffer buffer = new StringBuffer("[gem-wire-client] ");
            buffer.append(action).append(" key=").append(instanceKey(item))
                    .append(" sockets=");
            if (sockets == null) {
                buffer.append("null");
            } else {
                for (int i = 0; i < sockets.length; i++) {
                    if (i > 0) {
                        buffer.append(',');
                    }
                    buffer.append(sockets[i]);
                }
            }
            System.out.println(buffer.toString());
        } catch (Throwable e) {
            System.out.println("[gem-wire-client] diagnostic failed: " + e);
        }
    }

    private static int reflectedInt(Object target, String name) throws Exception {
        return reflectedField(target, name).getInt(target);
    }

    /**
     * Same superclass walk as intField, returning the accessible Field for later get or set calls.
     */
    private static Field reflectedField(Object target, String name) throws Exception {
        Class type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static boolean empty(int[] gems) {
        // Returns true when every entry is 0, and also for a zero-length array.
        for (int i = 0; i < gems.length; i++) {
            if (gems[i] != 0) {
                return false;
            }
        }
        return true;
    }

    private static int[] copy(int[] source) {
        // The result always has six entries. A shorter source is padded with zeros and a longer
        // one is truncated.
        int[] result = new int[MAX_SOCKETS];
        System.arraycopy(source, 0, result, 0, Math.min(source.length, result.length));
        return result;
    }

    static final class State {
        int mode = MODE_GEM;
        String message = "";
        int money;
        final ArrayList equipments = new ArrayList();
        final ArrayList gems = new ArrayList();

        /**
         * Kinds 1..3 go to equipments. Other items are kept as gems only when their id has a
         * definition, and the rest are dropped.
         */
        void add(Item item) {
            if (item.goodsType == 1 || item.goodsType == 2 || item.goodsType == 3) {
                equipments.add(item);
            } else if (DEFINITIONS.containsKey(new Integer(item.id))) {
                gems.add(item);
            }
        }
    }

    private static final class TooltipState {
        /**
         * line is the first blank row reserved in the tooltip, and capacity is the opened count,
         * which bounds how many entries of sockets are drawn.
         */
        final int line;
        final int capacity;
        final int[] sockets;

        TooltipState(int line, int capacity, int[] sockets) {
            this.line = line;
            this.capacity = capacity;
            this.sockets = sockets;
        }
    }

    /**
     * position is the depot position used in requests and by depotItem. capacity is the opened
     * count, and limit comes from quality in itemFromNativeDrag.
     */
    static final class Item {
        int position;
        int id;
        String name;
        int goodsType;
        int quality;
        int icon;
        int amount;
        int limit;
        int capacity;
        final int[] sockets = new int[MAX_SOCKETS];
    }

    /**
     * types and values are parallel four-entry arrays. A type of 0 marks an unused entry and is
     * skipped by every reader.
     */
    static final class Definition {
        int id;
        String name;
        int kind;
        int fee;
        int icon;
        final int[] types = new int[4];
        final int[] values = new int[4];
    }
}
