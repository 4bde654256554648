/*
 * Adds attribute scores to item tooltips, the character properties panel and the inventory panel,
 * with the numbers supplied by the server. The tooltip and drawing hooks call request, which
 * throttles and sends a type 1990 packet carrying a sequence number, the hero id, the item's
 * position and the item id. handle parses the type 1991 reply into the per-root State (weights,
 * overall score and a per-item Entry). It then schedules, on the event thread, a rebuild of the
 * bound tooltip by calling its setItem again with the saved arguments, followed by a repaint.
 * bindTooltip has to run for a panel before appendTooltip can show anything there, and State is
 * replaced whenever a root's hero changes.
 */
package game;

import app.equipment.Armor;
import app.equipment.Item;
import app.equipment.Weapon;

import app.util.PacketBuffer;
import app.ui.RenderCanvas;
import app.ui.TextLabel;

import game.quality.EquipmentGrowthRules;
import game.score.ScoreFormula;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ScoreClient {
    public static final String MARKER = "ANYING_CLIENT_ATTRIBUTE_SCORES_V1";
    public static final String INVENTORY_MARKER = "ANYING_INVENTORY_ATTRIBUTE_SCORE_V1";
    public static final String SKILL_TOOLTIP_MARKER = "ANYING_SKILL_TOOLTIP_SCORE_GUARD_V1";
    public static final String GROWTH_MARKER = "ANYING_NONWEAPON_GROWTH_CLIENT_V1";

    /**
     * STATES maps each root to its State and TOOLTIPS maps each panel to its Tooltip binding. Both
     * maps have weak keys, so an entry goes away once its root or panel is no longer referenced,
     * and each map call is synchronized.
     */
    private static final Map STATES = Collections.synchronizedMap(new WeakHashMap());
    private static final Map TOOLTIPS = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Names of the worn-slot fields on the equipment object; index i gives position 10002 + i, so
     * "helmet" at index 5 is position 10007.
     */
    private static final String[] BODY = {"pet", "primaryWeapon", "secondaryWeapon", "tertiaryWeapon", "quaternaryWeapon", "helmet", "chestplate", "gloves", "boots", "cape"};

    private ScoreClient() {}

    /**
     * Records the arguments the panel was built with so handle() can call the panel's "setItem" method
     * again with the same seven values once scores arrive.
     */
    public static void bindTooltip(Object panel, Object item, boolean copy, boolean head,
                                   int page, int slot, boolean npc, boolean durable) {
        Tooltip tooltip = new Tooltip();
        tooltip.panel = panel;
        tooltip.item = item;
        tooltip.args = new Object[] {item, Boolean.valueOf(copy), Boolean.valueOf(head),
                new Integer(page), new Integer(slot), Boolean.valueOf(npc), Boolean.valueOf(durable)};
        // A second bind for the same panel replaces the earlier binding; the binding's root stays
        // null until appendTooltip fills it in.
        TOOLTIPS.put(panel, tooltip);
    }

    /**
     * Also detaches the binding from its root's State, but only when that State still points at
     * this exact binding, so a newer binding is left in place.
     */
    public static void clearTooltip(Object panel) {
        Tooltip tooltip = (Tooltip) TOOLTIPS.remove(panel);
        if (tooltip == null) {
            return;
        }
        if (tooltip.root != null) {
            State state = (State) STATES.get(tooltip.root);
            if (state != null && state.tooltip == tooltip) {
                state.tooltip = null;
            }
        }
    }

    public static boolean tooltipBoundForTest(Object panel) {
        return TOOLTIPS.containsKey(panel);
    }

    /**
     * Finds the root through the panel's "hero" field, then writes the fixed score and, for bag
     * items, one swap line per slot. It sends a request only when not inside handle's rebuild.
     */
    public static void appendTooltip(Object panel, Object item) {
        if (!eligible(item)) {
            return;
        }
        try {
            Object hero = field(panel, "hero");
            Object root = PetClient.rootForHero(hero);
            if (root == null) {
                return;
            }
            State state = state(root, hero);
            Tooltip tooltip = (Tooltip) TOOLTIPS.get(panel);
            if (tooltip == null) {
                return;
            }
            tooltip.root = root;
            state.tooltip = tooltip;
            // The cached entry is reused only when the State's last matched item is this same
            // object, compared by identity.
            Entry entry = state.item == item ? state.entry : null;
            if (state.weights == null) {
                append(panel, "装备评分：读取中", 0xFFDCE070);
            } else {
                // A negative fixed value in the entry falls back to computing the score locally
                // from the cached weights.
                long current = entry != null && entry.fixed >= 0 ? entry.fixed
                        : fixedScore(item, state.weights);
                append(panel, "装备评分：" + current, 0xFFDCE070);
            }
            int position = position(hero, item);
            // only bag items (not worn ones) get a swap preview
            if (position >= 0 && position < 10000) {
                if (entry == null) {
                    append(panel, "预计换装评分：读取中", 0xFFFFFFFF);
                } else if (entry.reason.length() > 0) {
                    append(panel, "无法换装：" + entry.reason, 0xFFFF0000);
                } else {
                    // With two slots the lines get left/right suffixes. Only positive deltas get a
                    // "+" and green; for example 35 prints "+35" in green, -12 prints red and 0
                    // prints white.
                    for (int i = 0; i < entry.slots.length; i++) {
                        String suffix = entry.slots.length == 2
                                ? i == 0 ? "（左）" : "（右）" : "";
                        long delta = entry.deltas[i];
                        append(panel, "换装属性评分" + suffix + "："
                                        + (delta > 0 ? "+" : "") + delta,
                                delta > 0 ? 0xFF00FF00 : delta < 0 ? 0xFFFF0000
                                        : 0xFFFFFFFF);
                    }
                }
            }
            // handle sets rebuilding while it re-invokes setItem, so lines appended during that
            // rebuild send no new request.
            if (!state.rebuilding) {
                request(root, hero, item, position, state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * formulaType is the weapon level for kind 2, the armor slotType for kind 3 and 0 otherwise.
     * Both growth values come from EquipmentGrowthRules, and nothing is appended when both are
     * zero.
     */
    public static void appendGrowth(Object panel, Object item) throws Exception {
        Item equipment = (Item) item;
        int formulaType = equipment.kind == 2
                ? ((Weapon) equipment).level
                : equipment.kind == 3 ? ((Armor) equipment).slotType : 0;
        int level = EquipmentGrowthRules.levelMilli(equipment.quality, equipment.kind,
                formulaType);
        int primary = EquipmentGrowthRules.primaryMilli(equipment.quality, equipment.kind,
                formulaType);
        if (level == 0 && primary == 0) {
            return;
        }
        int attribute = -1;
        Object hero = field(panel, "hero");
        if (hero != null) {
            // classIndex 0, 1 and 2 choose specific attack and attribute names; any other value,
            // or no hero, uses the generic names.
            attribute = ((Number) field(hero, "classIndex")).intValue();
        }
        String attack = attribute == 1 ? "魔法攻击"
                : attribute == 0 || attribute == 2 ? "物理攻击" : "主攻击";
        String primaryName = attribute == 0 ? "敏捷"
                : attribute == 1 ? "智慧"
                : attribute == 2 ? "强壮" : "职业主属性";
        int color = ((int[]) field(panel, "palette"))[2];
        // Only positive values get a line, so a negative value prints nothing.
        if (level > 0) {
            append(panel, "每级提升" + attack + "："
                    + EquipmentGrowthRules.decimal(level), color);
        }
        if (primary > 0) {
            append(panel, "每点" + primaryName + "提升" + attack + "："
                            + EquipmentGrowthRules.decimal(primary), color);
        }
    }

    /**
     * Stamps tooltipTouchedAt so requestOverview keeps asking about this item for the next 250 ms,
     * and requests with the item's current position.
     */
    public static void touchTooltip(Object panel) {
        Tooltip tooltip = (Tooltip) TOOLTIPS.get(panel);
        if (tooltip == null || tooltip.root == null || !eligible(tooltip.item)) {
            return;
        }
        try {
            Object hero = call(tooltip.root, "getPlayer");
            State state = state(tooltip.root, hero);
            state.tooltip = tooltip;
            state.tooltipTouchedAt = System.currentTimeMillis();
            request(tooltip.root, hero, tooltip.item,
                    position(hero, tooltip.item), state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long fixedScore(Object item, int[] weights) {
        return ScoreFormula.score(ScoreFormula.itemStats(item, true,
                GemClient.scoreEffects(item), weights), weights, -1, true);
    }

    /**
     * Only categories 2 and 3, plus category 1 items whose "toolType" field is 0, get a score.
     */
    private static boolean eligible(Object item) {
        if (!(item instanceof Item)) {
            return false;
        }
        int type = ((Item) item).kind;
        return type == 2 || type == 3
                || type == 1 && ScoreFormula.field(item, "toolType") == 0;
    }

    /**
     * Only an exact height of 342 is changed, so repeated calls leave a 382-high widget alone.
     */
    public static void resizeProperties(Object widget) {
        if (widget instanceof Component) {
            Component component = (Component) widget;
            if (component.getHeight() == 342) {
                component.setSize(component.getWidth(), 382);
            }
        }
    }

    public static void drawProperties(Object panel, RenderCanvas canvas) {
        try {
            Object root = field(panel, "controller");
            Object hero = call(root, "getPlayer");
            // state.score starts at -1, so "loading" shows until the first reply. The 800 ms
            // throttle in request keeps per-frame calls from sending per frame.
            State state = state(root, hero);
            canvas.drawString("人物属性评分", 18, 312, 0xFFDCE070);
            canvas.drawString(state.score < 0 ? "读取中..." : String.valueOf(state.score),
                    18, 331, 0xFFFFFFFF);
            requestOverview(root, hero, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void drawInventory(Object panel, RenderCanvas canvas) {
        try {
            String[] lines = inventoryLines(panel);
            if (lines == null) {
                return;
            }
            // Each line is centred: x = (panel width - text width) / 2; for example 300 and 120
            // give 90.
            int width = ((Component) panel).getWidth();
            canvas.drawString(lines[0], (width - TextLabel.measureText(lines[0])) / 2,
                    236, 0xFFDCE070);
            canvas.drawString(lines[1], (width - TextLabel.measureText(lines[1])) / 2,
                    251, 0xFFFFFFFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null unless a hero exists, the panel's "ownBag" flag is true and it shows the hero's own
     * inventory.
     */
    private static String[] inventoryLines(Object panel) throws Exception {
        Object root = field(panel, "root");
        Object hero = call(root, "getPlayer");
        // The equipment objects are compared by identity, so a bag panel showing another inventory
        // gets no lines.
        if (hero == null || !Boolean.TRUE.equals(field(panel, "ownBag"))
                || field(panel, "equipment") != field(hero, "equipment")) {
            return null;
        }
        State state = state(root, hero);
        requestOverview(root, hero, state);
        return new String[] {"人物属性评分",
                state.score < 0 ? "读取中..." : String.valueOf(state.score)};
    }

    private static void requestOverview(Object root, Object hero, State state)
            throws Exception {
        Tooltip tooltip = state.tooltip;
        // a recently touched tooltip keeps its item in the request
        if (tooltip != null
                && System.currentTimeMillis() - state.tooltipTouchedAt < 250L) {
            request(root, hero, tooltip.item,
                    position(hero, tooltip.item), state);
        } else {
            // Otherwise the request carries no item: position -1 and item id 0.
            request(root, hero, null, -1, state);
        }
    }

    /**
     * Each send increments seq, and handle drops any reply whose seq differs, so only the newest
     * request's reply is applied. The item and position are kept so handle can check that the
     * entry still fits.
     */
    private static void request(Object root, Object hero, Object requestItem,
                                int requestPosition, State state) throws Exception {
        long now = System.currentTimeMillis();
        // throttle: at most one request every 800 ms
        if (now - state.sentAt < 800L) {
            return;
        }
        state.sentAt = now;
        state.seq++;
        state.requestItem = requestItem;
        state.requestPosition = requestPosition;
        // The 16 bytes hold the four ints written below.
        PacketBuffer out = new PacketBuffer(16);
        out.writeInt(state.seq);
        out.writeInt(((Number) field(hero, "id")).intValue());
        out.writeInt(requestPosition);
        out.writeInt(requestItem instanceof Item ? ((Item) requestItem).id : 0);
        // A failed send moves sentAt back 400 ms, so the next try comes after 400 ms instead of
        // 800.
        if (!PetClient.sendPacket(root, 1990, out)) {
            // retry sooner after a failed send
            state.sentAt = now - 400L;
        }
    }

    /**
     * Returns false only for other packet types; true means consumed even when the reply is
     * dropped. Payload: seq, player id, position, item id, short weight count and that many ints,
     * long score, long fixed, string reason, short slot count, then an int slot and a long delta
     * per slot, with nothing left over.
     */
    public static boolean handle(Object root, int type, Object body) {
        if (type != 1991) {
            return false;
        }
        PacketBuffer data = (PacketBuffer) body;
        try {
            int seq = data.readInt();
            int playerId = data.readInt();
            int position = data.readInt();
            int itemId = data.readInt();
            int weightCount = data.readShort();
            // A weight count different from ScoreFormula.KEYS drops the whole reply.
            if (weightCount != ScoreFormula.KEYS.length) {
                return true;
            }
            int[] weights = new int[weightCount];
            for (int i = 0; i < weights.length; i++) {
                weights[i] = data.readInt();
            }
            long score = readLong(data);
            Entry entry = new Entry();
            entry.fixed = readLong(data);
            entry.reason = data.readString();
            int slotCount = data.readShort();
            // The tooltip only labels left and right, so more than two slots is rejected; a
            // negative count throws when the arrays are allocated and is caught below.
            if (slotCount > 2) {
                return true;
            }
            entry.slots = new int[slotCount];
            entry.deltas = new long[slotCount];
            for (int i = 0; i < slotCount; i++) {
                entry.slots[i] = data.readInt();
                entry.deltas[i] = readLong(data);
            }
            if (data.remaining() != 0) {
                return true;
            }
            Object hero = call(root, "getPlayer");
            State state = state(root, hero);
            // ignore replies for another hero or an outdated request
            if (playerId != ((Number) field(hero, "id")).intValue()
                    || seq != state.seq) {
                return true;
            }
            // Weights and score apply to any current reply. The entry is stored only if the
            // requested item's id matches and the item is still at the replied position; for
            // example, an item moved since the request keeps the old entry.
            state.weights = weights;
            state.score = score;
            if (position >= 0 && state.requestItem instanceof Item
                    && ((Item) state.requestItem).id == itemId
                    && position(hero, state.requestItem) == position) {
                state.item = state.requestItem;
                state.entry = entry;
            }
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    try {
                        // Runs later on the event thread, so it first checks that this State is
                        // still current and the root's player is still the same hero.
                        if (STATES.get(root) != state
                                || call(root, "getPlayer") != state.hero) {
                            return;
                        }
                        Tooltip tooltip = state.tooltip;
                        // The binding must still be registered for its panel and tied to this
                        // root, otherwise only the repaint happens.
                        if (tooltip != null
                                && TOOLTIPS.get(tooltip.panel) == tooltip
                                && tooltip.root == root) {
                            // rebuild the open tooltip with the new scores
                            Method method = tooltip.panel.getClass().getMethod(
                                    "setItem", new Class[] {Item.class, boolean.class,
                                            boolean.class, int.class, int.class,
                                            boolean.class, boolean.class});
                            // The finally block clears the flag even when setItem throws.
                            state.rebuilding = true;
                            try {
                                method.invoke(tooltip.panel, tooltip.args);
                            } finally {
                                state.rebuilding = false;
                            }
                        }
                        Object view = call(root, "getContext");
                        if (view instanceof Component) {
                            ((Component) view).repaint();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            // skip whatever part of the payload was not read
            int unread = data.remaining();
            if (unread > 0) {
                data.setPosition(data.position() + unread);
            }
        }
        return true;
    }

    private static long readLong(PacketBuffer data) {
        // The high int is shifted and the low int masked to stop sign extension; for example high
        // 0 and low -1 give 4294967295.
        return ((long) data.readInt() << 32) | (data.readInt() & 0xFFFFFFFFL);
    }

    // bag index, 10002 + slot for worn items, or -1
    private static int position(Object hero, Object item) throws Exception {
        Object inventory = field(hero, "equipment");
        Object[] bag = (Object[]) field(inventory, "items");
        // Bag slots are checked first, then the worn slots, always by identity.
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] == item) {
                return i;
            }
        }
        for (int i = 0; i < BODY.length; i++) {
            if (field(inventory, BODY[i]) == item) {
                return 10002 + i;
            }
        }
        return -1;
    }

    /**
     * A hero change builds a fresh State, discarding weights, score, seq and entry, so nothing
     * carries over between heroes.
     */
    private static State state(Object root, Object hero) {
        State state = (State) STATES.get(root);
        if (state == null || state.hero != hero) {
            state = new State();
            state.hero = hero;
            STATES.put(root, state);
        }
        return state;
    }

    private static void append(Object panel, String text, int color) throws Exception {
        // getDeclaredMethod means addLine must be declared on the panel's own class, not
        // inherited.
        Method method = panel.getClass().getDeclaredMethod(
                "addLine", new Class[] {String.class, int.class});
        method.setAccessible(true);
        method.invoke(panel, text, new Integer(color));
    }

    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name, new Class[0]).invoke(target, new Object[0]);
    }

    /**
     * Walks up the superclass chain and throws NoSuchFieldException when no class declares the
     * field.
     */
    private static Object field(Object target, String name) throws Exception {
        Class c = target.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * weights stays null and score stays -1 until a reply is applied; these two are volatile.
     */
    private static final class State {
        Object hero;
        Object item;
        Object requestItem;
        volatile int[] weights;
        volatile long score = -1L;
        long sentAt;
        long tooltipTouchedAt;
        int seq;
        int requestPosition;
        Entry entry;
        Tooltip tooltip;
        boolean rebuilding;
    }

    /**
     * reason is non-empty when a swap is refused; slots and deltas are parallel arrays of at most
     * two entries.
     */
    private static final class Entry {
        long fixed;
        String reason = "";
        int[] slots;
        long[] deltas;
    }

    /**
     * args holds the seven setItem arguments in parameter order.
     */
    private static final class Tooltip {
        Object panel;
        Object item;
        Object root;
        Object[] args;
    }
}
