/*
 * Shows a collection window for one root object. handle parses a packet with id 3501 into a Data
 * snapshot through read, then hands it to the Swing event thread, where show reuses or creates the
 * panel kept per root in PANELS. Buttons, list clicks, the mouse wheel and drops from the
 * inventory change the local state, and send turns actions into packets with id 3502 that carry
 * the snapshot's nonce. Once a packet is sent, waiting blocks most input until the next snapshot
 * reaches show. paintTo redraws everything from the current state, and a timer repaints the
 * preview area so its time-based frames advance.
 */
package game;

import app.ui.BasePanel;
import app.ui.Renderable;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.TooltipSource;
import app.util.PacketBuffer;
import app.ui.panel.GameContext;
import app.ui.panel.InventoryPanel;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

public final class CollectionPanel extends BasePanel implements TooltipSource, Renderable, ActionListener {
    public static final String MARKER = "ANYING_COLLECTION_PANEL_V1";
    public static final int WIDTH = 530, HEIGHT = 535;
    /**
     * Maps each root to a WeakReference to its panel, so the cache on its own keeps neither the
     * root nor the panel alive.
     */
    private static final Map PANELS = new WeakHashMap();
    private final Object root; private final Timer animation; private Data data;
    /**
     * cat is the category from 1 to 5, set by the cat buttons. page is a block of 10 rows.
     * selected indexes the filtered list, not the visible page. slot -1 means nothing has been
     * dropped. armed marks a collect click that is waiting for its confirming second click. totals
     * switches the right pane to the summed bonuses.
     */
    private int cat = 1, page, selected, slot = -1; private Object item; private boolean waiting, armed, totals;
    private String message = "从背包拖入藏品，可永久点亮对应条目。";

    private CollectionPanel(Object root) {
        // The mouse and wheel event masks are enabled so the processMouseEvent and
        // processMouseWheelEvent overrides receive events without any listener being registered.
        this.root = root; setMovable(true); setBounds(0, 40, WIDTH, HEIGHT); setVisible(false); enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        button("称号", "cat1", 14, 40, 62); button("翅膀", "cat2", 81, 40, 62); button("坐骑", "cat3", 148, 40, 62); button("光环", "cat4", 215, 40, 62); button("时装", "cat5", 282, 40, 62); button("累计属性", "total", 350, 40, 164);
        button("上一页", "prev", 14, 351, 78); button("下一页", "next", 112, 351, 78); button("使用外观", "wear", 214, 351, 140); button("恢复装备外观", "reset", 364, 351, 150); button("收入图鉴", "collect", 214, 450, 140); button("关闭", "close", 364, 450, 150);
        // Every 120 ms, only the preview rectangle is repainted; preview picks its frame from the
        // clock, so this is what animates it.
        animation = new Timer(120, new ActionListener() { @Override public void actionPerformed(ActionEvent e) {repaint(204, 71, 312, 268);}});
    }
    private void button(String text, String action, int x, int y, int width) { add(GoldButtons.create(2, text, action, this, x, y, width, 22)); }
    /**
     * animation is still null when the constructor calls setVisible(false), which is why the check
     * is needed. Hiding drops the dropped item and the confirmation, so reopening does not resume
     * a half-confirmed collect.
     */
    @Override public void setVisible(boolean visible) { super.setVisible(visible); if (animation != null) if (visible) animation.start(); else animation.stop(); if (!visible) {armed = false; item = null; slot = -1;} }

    /**
     * bonus holds 11 stat values in the order that summary and drawBonuses label. look selects the
     * sprite that preview draws.
     */
    static final class Entry { int id, category, look; String name; boolean owned; int[] bonus = new int[11]; }
    /**
     * selected holds the displayed look id for categories 1 to 4, read as selected[cat - 1]. Every
     * request echoes nonce back.
     */
    static final class Data { int nonce; String message; Entry[] entries; int[] selected = new int[4]; int[] total = new int[11]; }
    /**
     * The wire order is nonce, message, count, then per entry id, name, category, look, owned and
     * 11 bonus ints, then 4 selected ids and 11 totals. A count outside 0 to 512 throws before any
     * array is allocated.
     */
    static Data read(PacketBuffer b) {
        Data d = new Data(); d.nonce = b.readInt(); d.message = b.readString(); int count = b.readInt();
        if (count < 0 || count > 512) throw new IllegalArgumentException("收藏条目数无效");
        d.entries = new Entry[count];
        for (int i = 0; i < count; i++) {
            Entry e = new Entry(); e.id = b.readInt(); e.name = b.readString(); e.category = b.readInt(); e.look = b.readInt(); e.owned = b.readBoolean();
            for (int j = 0; j < 11; j++) e.bonus[j] = b.readInt(); d.entries[i] = e;
        }
        for (int i = 0; i < 4; i++) d.selected[i] = b.readInt(); for (int i = 0; i < 11; i++) d.total[i] = b.readInt(); return d;
    }
    /**
     * Returns false for any other id so the caller can route it elsewhere. For 3501 it returns
     * true even if parsing fails, in which case only a stack trace is printed. Parsing runs on the
     * calling thread and display is deferred to the event thread; with a null root the data is
     * parsed but not shown.
     */
    public static boolean handle(Object root, int id, Object o) {
        if (id != 3501) return false;
        try { final Data d = read((PacketBuffer)o); if (root != null) EventQueue.invokeLater(new Runnable() { @Override public void run() {show(root, d);} }); }
        catch (Exception e) { e.printStackTrace(); }
        return true;
    }
    private static void show(Object root, Data d) {
        // A cached panel is reused only while it is still a child of the current context
        // container; otherwise a new one is inserted at index 0 and cached. Every new snapshot
        // clears waiting, armed, item and slot. An empty server message falls back to the default
        // hint, and the inventory is opened so items can be dragged in.
        try { Object g = PetPanel.call(root, "getContext"); if (!(g instanceof Container)) return; WeakReference cached = (WeakReference)PANELS.get(root); CollectionPanel p = cached == null ? null : (CollectionPanel)cached.get(); if (p == null || p.getParent() != g) {p = new CollectionPanel(root); ((Container)g).add(p, 0); PANELS.put(root, new WeakReference(p));} p.data = d; p.waiting = false; p.armed = false; p.item = null; p.slot = -1; p.message = d.message.length() == 0 ? "从背包拖入藏品，可永久点亮对应条目。" : d.message; p.setVisible(true); p.refresh(); PetHatchPanel.showInventory(g); p.repaint(); }
        catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Returns the entries of the current category in snapshot order, or an empty list when there
     * is no data; selected and page index into this list.
     */
    private List filtered() { List out = new ArrayList(); if (data != null) for (int i = 0; i < data.entries.length; i++) if (data.entries[i].category == cat) out.add(data.entries[i]); return out; }
    /**
     * Clamps selected in place, so with 5 entries a stored 7 becomes 4. An empty list returns
     * null.
     */
    private Entry selected() { List list = filtered(); if (list.isEmpty()) return null; selected = Math.max(0, Math.min(selected, list.size() - 1)); return (Entry)list.get(selected); }
    private Entry find(int id) { if (data != null) for (int i = 0; i < data.entries.length; i++) if (data.entries[i].id == id) return data.entries[i]; return null; }
    @Override public void actionPerformed(ActionEvent e) {
        // close works even while waiting; every other command is ignored until the next snapshot
        // arrives.
        String a = e.getActionCommand(); if ("close".equals(a)) {setVisible(false); return;} if (waiting) return;
        if (a.startsWith("cat")) {cat = Integer.parseInt(a.substring(3)); selected = 0; page = 0; armed = false; totals = false; repaint(); return;} if ("total".equals(a)) {totals = !totals; repaint(); return;}
        // The last page index is (size - 1) / 10, so 23 entries allow pages 0 to 2 and an empty
        // list allows only page 0.
        if ("prev".equals(a) || "next".equals(a)) {page = Math.max(0, Math.min(page + ("next".equals(a) ? 1 : -1), Math.max(0, (filtered().size() - 1) / 10))); repaint(); return;}
        // The category, total and paging commands above need no snapshot, while the server actions
        // below need a nonzero nonce.
        if (data == null || data.nonce == 0) {message = "请重新与鉴藏师对话。"; repaint(); return;}
        // collecting needs a second click to confirm, and the dragged item must still be in its inventory slot
        if ("collect".equals(a)) { int itemId = PetHatchPanel.itemId(item); Entry entry = find(itemId); Object current = PetHatchPanel.inventoryItem(root, slot); if (entry == null || entry.owned || PetHatchPanel.itemId(current) != itemId) {message = entry != null && entry.owned ? "这个藏品已经点亮，不会重复消耗。" : "请从背包拖入尚未点亮的藏品。"; armed = false; repaint(); return;} if (!armed) {armed = true; message = "将消耗一件且不可取回。再次点击“收入图鉴”确认。"; repaint(); return;} send(1, slot, itemId, entry.category); return;}
        // Fashion items (category 5) cannot be worn from here, so wear and reset are refused
        // locally before anything is sent.
        Entry entry = selected(); if (("wear".equals(a) || "reset".equals(a)) && cat == 5) {message = "时装请在背包中穿戴；图鉴只永久保存收藏属性。"; repaint(); return;}
        // reset sends item 0 with the same action 2 that wear uses.
        if ("wear".equals(a)) { if (entry == null || !entry.owned) {message = "点亮这个藏品后才能使用外观。"; repaint(); return;} send(2, -1, entry.id, cat); } else if ("reset".equals(a)) send(2, -1, 0, cat);
    }
    /**
     * The packet is nonce, action (1 collect, 2 appearance), slot, item and category. waiting
     * takes sendPacket's result, so a failed send leaves input enabled and asks the user to
     * reopen.
     */
    private void send(int action, int slot, int item, int category) {PacketBuffer b = new PacketBuffer(); b.writeInt(data.nonce); b.writeInt(action); b.writeInt(slot); b.writeInt(item); b.writeInt(category); armed = false; waiting = PetClient.sendPacket(root, 3502, b); message = waiting ? "正在保存，请稍候……" : "请求未发送，请重新打开图鉴。"; repaint();}
    /**
     * Only inventory drags whose item id matches a snapshot entry and whose source slot is 0 or
     * more are kept. Owned items are still accepted, and collect refuses them later. Any new drop
     * disarms the confirmation.
     */
    @Override public void acceptDrop(TooltipSource src, int mx, int my) { if (waiting || !(src instanceof InventoryPanel)) {src.onDragDiscarded(); return;} Object dragged = src.getDragData(); int source = PetHatchPanel.inventorySelection(src); Entry entry = find(PetHatchPanel.itemId(dragged)); if (entry == null || source < 0) {src.onDragDiscarded(); message = "这里只能放入图鉴中的称号、翅膀、坐骑、光环或时装。"; repaint(); return;} item = dragged; slot = source; armed = false; src.onDragAccepted(); message = entry.owned ? "这个藏品已经点亮，不会重复消耗。" : "收入图鉴会消耗一件；如需穿戴，请另留一件。"; repaint();}
    @Override public void onDragDiscarded() {} @Override public void onDragAccepted() {} @Override public Object getDragData() {return item;}
    /**
     * Keeps max - 1 characters and adds an ellipsis, so a 14-character name with max 12 shows 11
     * characters and "…".
     */
    private static String fit(String s, int max) { return s.length() > max ? s.substring(0, max - 1) + "…" : s; }
    @Override public void paintTo(RenderCanvas g) {
        GameContext.drawWindow(g, "收藏图鉴", WIDTH, HEIGHT);
        // page is clamped again because a new snapshot can shrink the list.
        PetPanel.nativeBox(g, 10, 70, 184, 272, 0x60000000); PetPanel.nativeBox(g, 204, 70, 312, 272, 0x60000000); List list = filtered(); page = Math.max(0, Math.min(page, Math.max(0, (list.size() - 1) / 10))); Entry cur = selected();
        // Rows start at y 82 and are 24 pixels apart. The highlight compares the absolute list
        // index, so it shows only on the page that contains selected.
        for (int i = 0; i < 10; i++) { int idx = page * 10 + i; if (idx >= list.size()) break; Entry e = (Entry)list.get(idx); int y = 82 + i * 24; if (idx == selected) g.shadeRect(14, y - 3, 176, 23, 0xFF007F8A); g.drawString((e.owned ? "◆ " : "◇ ") + fit(e.name, 12), 19, y, e.owned ? 0xFFFFD461 : 0xFF8A8A8A); }
        // The page count rounds up as (size + 9) / 10 with a floor of 1, so an empty category
        // shows 1 / 1.
        g.drawString((page + 1) + " / " + Math.max(1, (list.size() + 9) / 10), 76, 326, 0xFFFFFFFF);
        if (totals && data != null) { g.drawString("已点亮藏品的累计收益", 220, 84, 0xFF1FB8FF); drawBonuses(g, data.total, 222, 116, 19); }
        else if (cur != null) {
            g.drawString(fit(cur.name, 22), 218, 82, 0xFFFFD461); preview(g, cur);
            // selected[cat - 1] is read only for owned entries outside category 5, so indexes 0 to
            // 3 are the only ones used.
            g.drawString(cur.owned ? (cat == 5 ? "已点亮 · 收藏属性已生效" : data.selected[cat - 1] == cur.id ? "已点亮 · 正在展示" : "已点亮 · 可使用外观") : "尚未点亮", 218, 243, cur.owned ? 0xFF00FF00 : 0xFF8A8A8A);
            // wrap the bonus text into at most three lines of up to 282 pixels
            String bonus = "收藏收益：" + summary(cur.bonus); int start = 0, line = 0; while (line < 3 && start < bonus.length()) { int end = start + 1; while (end <= bonus.length() && TextLabel.measureText(bonus.substring(start, end)) <= 282) end++; end = Math.max(start + 1, end - 1); g.drawString(bonus.substring(start, end), 218, 269 + line * 15, 0xFFFFFFFF); start = end; line++; }
            g.drawString(cat == 5 ? "时装外观请在背包中正常穿戴" : "展示外观不提供该件穿戴属性", 218, 318, 0xFF1FB8FF);
        }
        PetPanel.nativeBox(g, 10, 382, 506, 59, 0x60000000); GameContext.drawSlot(g, 24, 401); if (item != null) PetHatchPanel.drawItem(g, item, 26, 402); Entry dragged = find(PetHatchPanel.itemId(item));
        // The message turns red while a collect is armed.
        g.drawString(dragged == null ? "从背包拖入称号、翅膀、坐骑、光环或时装" : fit(dragged.name, 29), 67, 394, 0xFFFFD461); g.drawString("点亮一次，永久收藏；收入后不可取出。", 67, 416, 0xFF1FB8FF); g.drawString(fit(message, 40), 16, 483, armed ? 0xFFFF0000 : 0xFFFFFFFF); g.drawString("收藏属于当前角色，转生保留。", 16, 507, 0xFF1FB8FF); super.paintTo(g);
    }
    /**
     * Indexes 3 and 5 are printed as the upper ends of the ranges started at 2 and 4, and a zero
     * lower bound hides the whole range. For example, life 50, attack 10 and upper 20 give "生命+50
     * 物攻+10~20". Index 8 gets %, and 9 and 10 get ms.
     */
    static String summary(int[] b) { StringBuffer out = new StringBuffer(); String[] names = {"生命", "法力", "物攻", "", "魔攻", "", "物防", "魔防", "暴击", "攻间", "移间"}; for (int i = 0; i < 11; i++) { if (i == 3 || i == 5 || b[i] == 0) continue; if (out.length() > 0) out.append(" "); out.append(names[i]); if (i == 2 || i == 4) out.append('+').append(b[i]).append('~').append(b[i + 1]); else out.append(b[i] > 0 ? "+" : "").append(b[i]).append(i == 8 ? "%" : i >= 9 ? "ms" : ""); } return out.toString(); }
    /**
     * Unlike summary, this prints all 11 stats, zeros included, one per gap pixels.
     */
    private static void drawBonuses(RenderCanvas g, int[] b, int x, int y, int gap) { String[] names = {"生命", "法力", "物理攻击下限", "物理攻击上限", "魔法攻击下限", "魔法攻击上限", "物理防御", "魔法防御", "暴击率", "攻击间隔", "移动间隔"}; for (int i = 0; i < 11; i++) g.drawString(names[i] + "：" + (b[i] > 0 ? "+" : "") + b[i] + (i == 8 ? "%" : i >= 9 ? "毫秒" : ""), x, y + i * gap, 0xFFFFFFFF); }
    /**
     * Calls a static method, which may be private, by exact signature; any failure reaches
     * preview's catch.
     */
    private static Object invoke(Class type, String name, Class[] signature, Object[] args) throws Exception { Method m = type.getDeclaredMethod(name, signature); m.setAccessible(true); return m.invoke(null, args); }
    private static void preview(RenderCanvas g, Entry e) {
        // For titles, titleGeometry gives width, height, frame count and milliseconds per frame.
        // Auras use 8 frames of 200 by 200 at 150 ms, and wings and mounts use 4 frames from row
        // 4. A 200 by 200 frame is cropped to 200 by 130 from source y 35 and drawn at 260, 103.
        try { if (e.category == 5) {g.drawString("时装可收入图鉴并永久获得收藏属性", 226, 151, 0xFFFFD461); g.drawString("外观请保留一件在背包中穿戴查看", 226, 174, 0xFF1FB8FF); return;} Object sprite; int frame, row, width, height; if (e.category == 1) {sprite = invoke(AuraClient.class, "titleImage", new Class[]{int.class}, new Object[]{new Integer(e.look)}); int[] geo = (int[])invoke(AuraClient.class, "titleGeometry", new Class[]{int.class}, new Object[]{new Integer(e.look)}); width = geo[0]; height = geo[1]; frame = (int)((System.currentTimeMillis() / geo[3]) % geo[2]); row = 0;} else if (e.category == 4) {sprite = invoke(AuraClient.class, "auraImage", new Class[]{int.class}, new Object[]{new Integer(e.look)}); width = height = 200; frame = (int)((System.currentTimeMillis() / 150L) % 8L); row = 0;} else {sprite = invoke(e.category == 2 ? WingClient.class : MountClient.class, e.category == 2 ? "wingImage" : "mountImage", new Class[]{int.class, int.class}, new Object[]{new Integer(e.look), new Integer(0)}); width = height = 200; frame = (int)((System.currentTimeMillis() / 150L) % 4L); row = 4;}
            // draw the centred part of the current animation frame, clipped to the preview area
            if (sprite != null) {int pw = Math.min(288, width), ph = Math.min(130, height), sx = (width - pw) / 2, sy = (height - ph) / 2; g.drawSpriteRegion((Sprite)sprite, 210 + (300 - pw) / 2, 103 + (130 - ph) / 2, frame * width + sx, row * height + sy, pw, ph);} }
        catch (Exception err) {g.drawString("预览暂不可用", 286, 162, 0xFF8A8A8A);}
    }
    /**
     * A release at y 130 gives row (130 - 79) / 24 = 2, which is index page * 10 + 2. Clicks past
     * the list end are ignored, and a valid click leaves the totals view.
     */
    @Override protected void processMouseEvent(MouseEvent e) { if (!waiting && e.getID() == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseEvent.BUTTON1 && e.getX() >= 14 && e.getX() < 190 && e.getY() >= 79 && e.getY() < 319) { int row = (e.getY() - 79) / 24, idx = page * 10 + row; if (idx < filtered().size()) {selected = idx; totals = false; repaint();} } super.processMouseEvent(e); }
    /**
     * Wheel turns over the left list area page through it and are consumed; turns elsewhere go to
     * the superclass.
     */
    @Override protected void processMouseWheelEvent(MouseWheelEvent e) { if (e.getX() < 194 && !waiting) { page = Math.max(0, Math.min(page + e.getWheelRotation(), Math.max(0, (filtered().size() - 1) / 10))); repaint(); e.consume(); } else super.processMouseWheelEvent(e); }
    public static final String ANYING_PLAYER_COPY_REVIEW_V1 = "ANYING_PLAYER_COPY_REVIEW_V1";
}
