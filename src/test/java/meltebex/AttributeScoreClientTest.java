/*
 * Exercises the attribute score client through its static entry points and through reflection.
 * main checks the fixed item score, an idempotent container resize, hook marker fields, tooltip
 * binding and clearing, and a readLong round trip. uiAndProtocol then puts a fake root into
 * PetClient's static activeGameRoot and seeds per-hero request state with sequence 7. It feeds
 * handle two hand-built protocol 1991 packets: the one with sequence 7 updates the tooltip and the
 * hero score, and the one with sequence 6 is read fully but changes nothing. It ends by checking
 * the bag score lines for its own, other-player, foreign-depot and role-switch cases.
 */
package meltebex;

import app.ui.TextLabel;

import game.ScoreClient;
import game.score.ScoreFormula;

import java.awt.Container;
import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class AttributeScoreClientTest {
    public static void main(String[] args) throws Exception {
        // The set helper uses getField, so these item fields must be public.
        Object item = Class.forName("app.equipment.EquipmentItem").newInstance();
        set(item, "kind", 1); set(item, "minAttack", 100); set(item, "maxAttack", 200);
        set(item, "strengthRatio", 0); set(item, "agilityRatio", 0); set(item, "intellectRatio", 0);
        set(item, "luckRatio", 0); set(item, "doubleDamageRate", 0);
        // A kind 1 item with attack 100 to 200 and all ratios 0 scores 1500 under the default
        // formula; setting quality 9 must leave it at 1500.
        require(ScoreClient.fixedScore(item, ScoreFormula.DEFAULTS) == 1500L,
                "native client item score");
        set(item, "quality", 9);
        require(ScoreClient.fixedScore(item, ScoreFormula.DEFAULTS) == 1500L,
                "quality not counted twice");

        Container root = new Container();
        // The resize grows 342 to 382, that is 40 pixels. The second call keeps 382, so the growth
        // is applied only once.
        root.setSize(204, 342);
        ScoreClient.resizeProperties(root);
        require(root.getHeight() == 382, "property rows have space");
        ScoreClient.resizeProperties(root);
        require(root.getHeight() == 382, "layout idempotent");
        // Protocol 1989 is not handled, and handle returns false even with a null root and a null
        // packet.
        require(!ScoreClient.handle(null, 1989, null), "unrelated protocol untouched");

        for (String owner : new String[] {
            "app.ui.panel.ItemTooltip", "app.ui.panel.AttributePanel", "app.ui.panel.InventoryPanel", "game.PetClient"
        }) {
            // getField throws rather than returning null, so a missing marker fails here through
            // the exception.
            require(Class.forName(owner).getField("ANYING_ATTRIBUTE_SCORE_HOOK_V1") != null,
                    "hook: " + owner);
        }

        Object tooltip = Class.forName("app.ui.panel.ItemTooltip").newInstance();
        // Binding and then clearing shows that clearTooltip drops the item binding.
        ScoreClient.bindTooltip(tooltip, item, false, false, 0, 0, false, false);
        require(ScoreClient.tooltipBoundForTest(tooltip), "item tooltip binding installed");
        ScoreClient.clearTooltip(tooltip);
        require(!ScoreClient.tooltipBoundForTest(tooltip),
                "skill tooltip clears stale equipment binding");
        // The tooltip is bound again so that it carries the item binding into uiAndProtocol.
        ScoreClient.bindTooltip(tooltip, item, false, false, 0, 0, false, false);
        Class<?> wire = Class.forName("app.util.PacketBuffer");
        Method readLong = ScoreClient.class.getDeclaredMethod("readLong", wire);
        readLong.setAccessible(true);
        // 2147483659 is 0x8000000B: its high word is 0 and its low word is a negative int, so
        // readLong must treat the low half as unsigned. -9000000000 has a negative high word.
        long[] samples = new long[] {0L, 2147483659L, -9000000000L};
        for (int i = 0; i < samples.length; i++) {
            Object packet = wire.newInstance();
            Method d = wire.getMethod("writeInt", int.class);
            // Each value is written as a high int then a low int, and the buffer is rewound to 0
            // before readLong reads it.
            d.invoke(packet, new Integer((int) (samples[i] >>> 32)));
            d.invoke(packet, new Integer((int) samples[i]));
            wire.getMethod("setPosition", int.class).invoke(packet, new Integer(0));
            require(((Long) readLong.invoke(null, packet)).longValue() == samples[i],
                    "long wire round trip");
        }

        uiAndProtocol(item, tooltip, wire);
        System.out.println("attribute score client test passed");
    }

    private static void uiAndProtocol(Object item, Object tooltip, Class<?> wire)
            throws Exception {
        FakeRoot root = new FakeRoot();
        root.hero = Class.forName("app.model.Hero").newInstance();
        Object depot = Class.forName("app.equipment.PlayerEquipment").newInstance();
        setObject(root.hero, "equipment", depot);
        set(root.hero, "id", 123);
        set(item, "id", 456);
        setObject(item, "name", "test weapon");
        ((Object[]) depot.getClass().getField("items").get(depot))[0] = item;
        // activeGameRoot is private static on PetClient. Setting it to the fake root lets the
        // score client reach the hero and its depot.
        Field activeRoot = Class.forName("game.PetClient")
                .getDeclaredField("activeGameRoot");
        activeRoot.setAccessible(true);
        activeRoot.set(null, root);
        setObject(tooltip, "hero", root.hero);

        // state returns the per-hero state object. Setting sentAt a minute ahead, seq to 7 and
        // requestItem to the item prepares the state that the sequence-7 response is matched
        // against.
        Method state = ScoreClient.class.getDeclaredMethod("state", Object.class, Object.class);
        state.setAccessible(true);
        Object heroState = state.invoke(null, root, root.hero);
        setObject(heroState, "sentAt", new Long(System.currentTimeMillis() + 60000L));
        setObject(heroState, "seq", new Integer(7));
        setObject(heroState, "requestItem", item);

        Class<?> itemClass = Class.forName("app.equipment.Item");
        // With a request pending, the native setItem builder must add the score line in its
        // loading form.
        tooltip.getClass().getMethod("setItem", itemClass, boolean.class, boolean.class,
                        int.class, int.class, boolean.class, boolean.class)
                .invoke(tooltip, item, Boolean.FALSE, Boolean.FALSE, new Integer(0),
                        new Integer(0), Boolean.FALSE, Boolean.FALSE);
        require(lines(tooltip).indexOf("装备评分：读取中") >= 0,
                "native builder inserts score line");

        // Packet layout: seq 7; hero id 123, 0 and item id 456; a short count followed by each
        // formula value; hero score 9999999999 and item score 1500, each as a high/low int pair;
        // then byte 0, short 1 and one entry of 10002, 0 and 200. The buffer is rewound to 0 last.
        Object score = wire.newInstance();
        put(score, "writeInt", 7);
        put(score, "writeInt", 123); put(score, "writeInt", 0); put(score, "writeInt", 456);
        put(score, "writeShort", ScoreFormula.DEFAULTS.length);
        for (int v : ScoreFormula.DEFAULTS) put(score, "writeInt", v);
        for (long v : new long[] {9999999999L, 1500L}) {
            put(score, "writeInt", (int) (v >>> 32)); put(score, "writeInt", (int) v);
        }
        put(score, "writeByte", 0); put(score, "writeShort", 1); put(score, "writeInt", 10002);
        put(score, "writeInt", 0); put(score, "writeInt", 200); put(score, "setPosition", 0);
        // handle must return true for 1991 and must also read every byte, so remaining() is 0.
        require(ScoreClient.handle(root, 1991, score),
                "score response routed");
        require(((Integer) wire.getMethod("remaining").invoke(score)).intValue() == 0,
                "accepted score response consumes the packet");

        // Let queued UI events run before reading the tooltip.
        EventQueue.invokeAndWait(new Runnable() { public void run() {} });
        String text = lines(tooltip);
        // The tooltip must now show 1500 and +200. The hero score 9999999999 is above the int
        // range, so the state must keep it as a long.
        require(text.indexOf("装备评分：1500") >= 0
                        && text.indexOf("换装属性评分：+200") >= 0,
                "response refreshes native tooltip: " + text);
        require(((Long) get(heroState, "score")).longValue() == 9999999999L,
                "authoritative long hero score");

        // Same layout but with seq 6 and hero score 777. It is still routed and fully consumed,
        // yet the stored score stays 9999999999 because the sequence does not match 7.
        Object stale = wire.newInstance();
        put(stale, "writeInt", 6); put(stale, "writeInt", 123); put(stale, "writeInt", 0); put(stale, "writeInt", 456);
        put(stale, "writeShort", ScoreFormula.DEFAULTS.length);
        for (int v : ScoreFormula.DEFAULTS) put(stale, "writeInt", v);
        for (long v : new long[] {777L, 1500L}) {
            put(stale, "writeInt", (int) (v >>> 32)); put(stale, "writeInt", (int) v);
        }
        put(stale, "writeByte", 0); put(stale, "writeShort", 1); put(stale, "writeInt", 10002);
        put(stale, "writeInt", 0); put(stale, "writeInt", 200); put(stale, "setPosition", 0);
        require(ScoreClient.handle(root, 1991, stale),
                "stale score response routed");
        require(((Integer) wire.getMethod("remaining").invoke(stale)).intValue() == 0,
                "stale score response consumes the packet");
        require(((Long) get(heroState, "score")).longValue() == 9999999999L,
                "stale score response ignored");

        FakeInventory inventory = new FakeInventory();
        // Fields a, b and c get the root, the hero's depot and true; the later cases change b or c
        // one at a time.
        inventory.a = root; inventory.b = depot; inventory.c = true;
        Method inventoryLines = ScoreClient.class.getDeclaredMethod("inventoryLines",
                Object.class);
        inventoryLines.setAccessible(true);
        // inventoryLines returns a label followed by the stored hero score as text.
        String[] inventoryText = (String[]) inventoryLines.invoke(null, inventory);
        require("人物属性评分".equals(inventoryText[0])
                        && "9999999999".equals(inventoryText[1]),
                "bag reuses authoritative character score");
        // Every text, including the 19 digits of Long.MAX_VALUE, must fit between x 54 and 176
        // when centered in 232 pixels. For example, a width of 100 gives x = 66 and ends at 166.
        String[] widthTexts = new String[] {
            inventoryText[0], inventoryText[1], String.valueOf(Long.MAX_VALUE), "读取中..."
        };
        for (int i = 0; i < widthTexts.length; i++) {
            int width = TextLabel.measureText(widthTexts[i]);
            int x = (232 - width) / 2;
            require(x >= 54 && x + width <= 176, "centered score does not overlap stall/sort buttons");
        }
        inventory.c = false;
        // With c false, or with b set to a different PlayerEquipment than the hero's,
        // inventoryLines returns null.
        require(inventoryLines.invoke(null, inventory) == null,
                "other-player inventory hides own score");
        inventory.c = true;
        inventory.b = Class.forName("app.equipment.PlayerEquipment").newInstance();
        require(inventoryLines.invoke(null, inventory) == null,
                "foreign depot cannot show own score");
        inventory.b = depot;

        // A new hero gets a fresh state whose score is -1. Once that hero has the same depot and a
        // pending request, the bag shows the loading text instead of the old score.
        Object newHero = Class.forName("app.model.Hero").newInstance(); root.hero = newHero;
        Object switched = state.invoke(null, root, newHero);
        require(switched != heroState && ((Long) get(switched, "score")).longValue() == -1L,
                "role switch invalidates all scores");
        setObject(newHero, "equipment", depot);
        setObject(switched, "sentAt", new Long(System.currentTimeMillis() + 60000L));
        require("读取中...".equals(((String[]) inventoryLines.invoke(null, inventory))[1]),
                "bag cannot retain previous role score");
    }

    public static final class FakeRoot {
        public Object hero;
        /**
         * c returns the hero field, g a new empty Container, and k null.
         */
        public Object c() { return hero; }
        public Object g() { return new Container(); }
        public Object k() { return null; }
    }

    public static final class FakeInventory extends Container {
        public Object a;
        public Object b;
        public boolean c;
    }

    /**
     * Joins the first lineCount entries of the tooltip's lines array, each followed by a newline.
     */
    private static String lines(Object tooltip) throws Exception {
        String[] text = (String[]) get(tooltip, "lines");
        int count = ((Integer) get(tooltip, "lineCount")).intValue();
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < count; i++) out.append(text[i]).append('\n');
        return out.toString();
    }

    /**
     * Walks up the superclass chain so that inherited private fields are found, and throws
     * NoSuchFieldException once Object has been passed.
     */
    private static Field field(Object owner, String name) throws Exception {
        Class<?> c = owner.getClass();
        while (c != null) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
    private static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }
    private static void setObject(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }
    private static void set(Object owner, String name, int value) throws Exception {
        // Unlike field, this uses getField, so only public fields, inherited ones included, can be
        // set.
        Field f = owner.getClass().getField(name); f.setInt(owner, value);
    }
    private static void put(Object packet, String name, int value) throws Exception {
        // Calls any one-int method by name, which covers writeInt, writeShort, writeByte and
        // setPosition.
        packet.getClass().getMethod(name, int.class).invoke(packet, new Integer(value));
    }
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
