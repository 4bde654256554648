/*
 * Shows a panel, one per hero, for teaching a skill book to a contracted pet. A server status
 * packet opens or refreshes the panel. The player picks a pet from a scrolling four-row list,
 * drags a book in from the inventory, and presses the teach button to send one request. handle
 * decodes the status packet and passes its nonce and message to show on the event thread; show
 * reuses the hero's panel cached through weak references, or creates one and adds it to the hero's
 * context container. A teach request needs a nonzero nonce from a status packet and a book that
 * still matches the item in its remembered slot. The busy flag then blocks further teaching,
 * drops, book clearing and row changes until the next status resets it.
 */
package game;

import app.ui.panel.GameContext;
import app.ui.panel.InventoryPanel;
import app.equipment.Hero;
import app.ui.BasePanel;
import app.ui.Renderable;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.ScrollBar;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.TooltipSource;
import app.ui.Widget;
import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

/**
 * 宠物打书面板。从背包拖入兽诀后只预选，确认后消耗一本，随机覆盖一个已有技能。
 */
public final class PetTeachingPanel extends BasePanel implements TooltipSource, Renderable, ActionListener, AdjustmentListener {
    public static final String MARKER = "ANYING_PET_TEACHING_PANEL_V1";
    public static final String ICON_LAYOUT = "ANYING_PET_TEACHING_ICON_PREVIEW_V2";
    public static final int STATUS = 3201, TEACH = 3202, WIDTH = 360, HEIGHT = 490;
    private final Timer timer;

    /**
     * Returns true for every STATUS packet, even when decoding fails or hero is null, so the
     * caller treats it as handled; other types return false untouched. The panel work is queued to
     * the AWT event thread because show changes Swing components.
     */
    public static boolean handle(Object hero, int type, Object packet) {
        if (type != STATUS) return false;
        try {
            Status status = readStatus((PacketBuffer) packet);
            if (hero != null) EventQueue.invokeLater(() -> show(hero, status.nonce, status.message));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    /**
     * Reads the nonce before the message, so this order has to match the order in which the packet
     * was written.
     */
    private static Status readStatus(PacketBuffer packet) {
        return new Status(packet.readInt(), packet.readString());
    }

    /**
     * Maps each hero to a WeakReference to its panel, so neither the key nor the cached panel
     * keeps the other reachable and no explicit removal is needed.
     */
    private static final Map PANELS = new WeakHashMap();
    /**
     * A cached panel is reused only while it is still a child of the current context; otherwise a
     * new one is added at index 0 and cached. Every status clears busy and the chosen book, so the
     * reply to a teach request also unlocks the panel. An empty message falls back to the default
     * prompt, and the inventory is opened so books can be dragged in.
     */
    private static synchronized void show(Object hero, int nonce, String message) {
        try {
            Object game = PetPanel.call(hero, "getContext");
            if (!(game instanceof Container)) return;
            WeakReference cached = (WeakReference) PANELS.get(hero);
            PetTeachingPanel panel = cached == null ? null : (PetTeachingPanel) cached.get();
            if (panel == null || panel.getParent() != game) {
                panel = new PetTeachingPanel(hero);
                ((Container) game).add(panel, 0);
                PANELS.put(hero, new WeakReference(panel));
            }
            panel.nonce = nonce;
            panel.busy = false;
            panel.book = null;
            panel.bookSlot = -1;
            panel.status = message.length() == 0 ? "请先召回宠物，再从背包拖入兽诀。" : message;
            panel.reload();
            panel.setVisible(true);
            panel.bringToFront();
            PetHatchPanel.showInventory(game);
            panel.repaint();
        } catch (Exception exception) { exception.printStackTrace(); }
    }
    /**
     * Hides any skill tooltip, because the hovered slot may now hold a different skill, then
     * rebuilds the rows. Does nothing if no panel exists for this hero.
     */
    static void dataChanged(Object hero) {
        WeakReference cached = (WeakReference) PANELS.get(hero);
        PetTeachingPanel panel = cached == null ? null : (PetTeachingPanel) cached.get();
        if (panel != null) {
            panel.clearSkill();
            panel.reload();
            panel.repaint();
        }
    }
    /**
     * Slot geometry shared by paintTo and skillAt: slot i spans x from 18+52i to 18+52i+41 and y
     * from 244 to 285.
     */
    private static final int SKILL_X = 18, SKILL_Y = 244, SKILL_GAP = 52, SKILL_SIZE = 42;
    /**
     * Refreshes the tooltip only when the detail is for the skill currently hovered on a visible
     * panel, which completes a fetch started by showSkill.
     */
    static void skillDetailChanged(Object hero, int skillId) {
        WeakReference cached = (WeakReference) PANELS.get(hero);
        PetTeachingPanel panel = cached == null ? null : (PetTeachingPanel) cached.get();
        if (panel != null && panel.isVisible() && panel.hovered == skillId) panel.showSkill(skillId);
    }
    private final Object hero;
    private final PetRow[] rows = new PetRow[4];
    private final ScrollBar scroll = new ScrollBar(1);
    /**
     * selected indexes the full pet list and off is the list index shown in the first row; reload
     * and pet() clamp both.
     */
    private int selected, off, nonce;
    private int bookSlot = -1;
    /**
     * frame cycles 0..19 on the timer to animate the preview; image remembers the last previewed
     * image id, and -1 forces a reload.
     */
    private int frame, image = -1;
    /**
     * hovered is the skill id under the mouse, 0 when none; hoverX and hoverY place the tooltip.
     */
    private int hovered, hoverX, hoverY;
    /**
     * book is only a preselection and is consumed by the server, not here; hover holds the book
     * while the mouse is over its slot and is offered through getDragData.
     */
    private Object book, hover;
    private boolean busy;
    private String status = "请先召回宠物，再从背包拖入兽诀。";
    private PetTeachingPanel(Object owner) {
        hero = owner;
        setMovable(true); setBounds(0, 40, WIDTH, HEIGHT); setVisible(false);
        // 鼠标、鼠标移动与滚轮事件
        enableEvents(131120L);
        // Rows are 27 pixels apart from y 65, so four rows span 65 to 168, the same height as the
        // scroll bar beside them.
        for (int i = 0; i < rows.length; i++) { rows[i] = new PetRow(i); rows[i].setBounds(18, 65 + i * 27, 125, 22); add(rows[i]); }
        PetPanel.configureNativeScrollBar(scroll);
        // The scroll maximum is set later by reload, to the list size minus four.
        scroll.setBounds(151, 65, 16, 103); scroll.setMinimum(0); scroll.setUnitIncrement(1);
        scroll.setBlockIncrement(3); scroll.addAdjustmentListener(this); add(scroll);
        add(GoldButtons.create(2, "随机打书", "teach", this, 18, 465, 152, 19));
        add(GoldButtons.create(2, "关闭", "close", this, 190, 465, 152, 19));
        // The close button is created reflectively; if that fails, the panel simply has no corner
        // button.
        try { Constructor constructor = Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor(); constructor.setAccessible(true); Component close = (Component) constructor.newInstance(); close.setBounds(337, 7, 15, 15); add(close); } catch (Exception ignored) {}
        // Every 110 ms the frame counter advances, wrapping at 20, and only the preview box is
        // repainted.
        timer = new Timer(110, e -> { frame = (frame + 1) % 20; repaint(185, 40, 165, 170); });
    }

    /**
     * The null check covers the constructor's setVisible call, which runs before timer is
     * assigned. Hiding the panel also drops any skill tooltip.
     */
    @Override public void setVisible(boolean visible) { super.setVisible(visible); if (timer != null) { if (visible) timer.start(); else timer.stop(); } if (!visible) clearSkill(); }

    /**
     * Clamps selected into the current list so a shrunken list still yields a valid pet; an empty
     * list returns null and leaves selected as it is.
     */
    private PetClient.PetData pet() {
        List list = PetClient.pets(hero);
        if (list.isEmpty()) return null;
        selected = Math.max(0, Math.min(selected, list.size() - 1));
        return (PetClient.PetData) list.get(selected);
    }

    /**
     * Example: with 6 pets, off is clamped to 0..2 and the scroll maximum is 2; with off at 2 the
     * rows show pets 2 to 5. Rows past the end of the list are hidden. With an empty list selected
     * becomes max(0, -1) = 0.
     */
    private void reload() {
        List list = PetClient.pets(hero);
        selected = Math.max(0, Math.min(selected, list.size() - 1));
        off = Math.max(0, Math.min(off, Math.max(0, list.size() - 4)));
        scroll.setMaximum(Math.max(0, list.size() - 4)); scroll.setValue(off);
        for (int i = 0; i < rows.length; i++) {
            int index = off + i;
            rows[i].label.setText(index < list.size() ? shortName(((PetClient.PetData) list.get(index)).name, 10) : "");
            rows[i].setVisible(index < list.size()); rows[i].repaint();
        }
    }

    @Override public void adjustmentValueChanged(AdjustmentEvent event) { off = scroll.getValue(); reload(); repaint(); }
    public static boolean isBookId(int templateId) { return templateId >= 1334010001 && templateId <= 1334010102; }
    /**
     * Checks run in a fixed order: nonce, an existing pet, a template outside the fixed-skill
     * range, recalled and unlocked, at least one skill, then the book. Each failure only sets a
     * status message. Comparing item ids catches a slot that was emptied or refilled after the
     * drop.
     */
    @Override public void actionPerformed(ActionEvent event) {
        String action = event.getActionCommand();
        if ("close".equals(action)) { setVisible(false); return; }
        if (busy || !"teach".equals(action)) return;
        if (nonce == 0) { status = "请重新与御兽师对话后再打书。"; repaint(); return; }
        PetClient.PetData data = pet();
        if (data == null) { status = "你还没有契约宠物。"; repaint(); return; }
        if (data.templateId >= 60000201 && data.templateId <= 60000206) {
            status = "神兽技能固定，不能使用兽诀替换。"; repaint(); return;
        }
        if (data.active || data.locked) {
            status = "请先召回宠物；锁定的宠物不能打书。"; repaint(); return;
        }
        int filled = 0;
        for (int i = 0; i < data.skillIds.length; i++) if (data.skillIds[i] > 0) filled++;
        if (filled <= 0) { status = "这只宠物出生没有技能，无法打书。"; repaint(); return; }
        Object inventorySlot = PetHatchPanel.inventoryItem(hero, bookSlot);
        if (book == null || PetHatchPanel.itemId(inventorySlot) != PetHatchPanel.itemId(book)) {
            status = "请重新从背包拖入宠物技能书。"; repaint(); return;
        }
        // The payload order is nonce, pet id, inventory slot, book item id. busy is set only when
        // sendPacket reports success, so a failed send leaves the button usable.
        PacketBuffer payload = new PacketBuffer();
        payload.writeInt(nonce);
        payload.writeInt(data.id);
        payload.writeInt(bookSlot);
        payload.writeInt(PetHatchPanel.itemId(book));
        busy = PetClient.sendPacket(hero, TEACH, payload);
        status = busy ? "正在打书，请稍候……" : "请求未发送，请重新与御兽师对话。";
        repaint();
    }

    @Override public void acceptDrop(TooltipSource source, int x, int y) {
        // While busy, or for any source that is not the inventory, the drag is discarded so the
        // item stays where it came from.
        if (busy || !(source instanceof InventoryPanel)) { source.onDragDiscarded(); return; }
        Object item = source.getDragData();
        int inventoryIndex = PetHatchPanel.inventorySelection(source);
        // Only subtype-0 items whose id lies in the book range are accepted, and only from a known
        // inventory index; the source is consumed so the item is not moved, and the panel keeps
        // the slot number.
        if (!(item instanceof Hero) || ((Hero) item).subType != 0 || !isBookId(PetHatchPanel.itemId(item)) || inventoryIndex < 0) {
            source.onDragDiscarded();
            status = "这里只能放入宠物技能书。";
            repaint();
            return;
        }
        book = item;
        bookSlot = inventoryIndex;
        source.onDragAccepted();
        status = "确认后消耗一本，随机覆盖一个已有技能。";
        repaint();
    }
    /**
     * The panel is itself a drag source for the book icon: getDragData offers hover, and a
     * discarded drag just forgets it.
     */
    @Override public void onDragAccepted() {}
    @Override public Object getDragData() { return hover; }
    @Override public void onDragDiscarded() { hover = null; }

    /**
     * Example: a 12-character name with limit 10 becomes its first 9 characters plus an ellipsis;
     * null becomes empty.
     */
    private static String shortName(String value, int limit) { return value == null ? "" : value.length() > limit ? value.substring(0, limit - 1) + "…" : value; }
    /**
     * The offset never falls below 6, so text wider than the box still starts inside it.
     */
    private static int centered(String value, int left, int width) { return left + Math.max(6, (width - TextLabel.measureText(value)) / 2); }
    /**
     * super.paintTo runs last so child rows, the scroll bar and the buttons draw over the boxes.
     */
    @Override public void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "宠物打书", WIDTH, HEIGHT);
        PetClient.PetData data = pet();
        PetPanel.nativeBox(canvas, 10, 40, 165, 170, 0x40000000);
        PetPanel.nativeBox(canvas, 185, 40, 165, 170, 0x40000000);
        canvas.drawString("宠物列表", 20, 49, 0xFF1FB8FF);
        canvas.drawString("携带数量：" + PetClient.pets(hero).size() + "/12", 22, 190, 0xFF8A8A8A);
        if (data != null) drawPreview(canvas, data); else canvas.drawString("暂无契约宠物", 205, 120, 0xFF8A8A8A);
        PetPanel.nativeBox(canvas, 10, 218, 340, 84, 0x40000000);
        canvas.drawString("已有技能", 20, 226, 0xFF1FB8FF);
        for (int i = 0; i < 6; i++) {
            int slotX = SKILL_X + i * SKILL_GAP;
            PetPanel.nativeBox(canvas, slotX, SKILL_Y, SKILL_SIZE, SKILL_SIZE, 0x40000000);
            // Icons are 1-based, 24 pixels wide in a strip at y 480 of the shared sheet, so icon 3
            // starts at x 48. Slots whose skill or icon is zero stay empty.
            if (data != null && data.skillIds[i] > 0 && data.skillIcons[i] > 0 && GameContext.iconSheet != null)
                canvas.drawSpriteRegion(GameContext.iconSheet, slotX + 9, 253, (data.skillIcons[i] - 1) * 24, 480, 24, 24);
        }
        PetPanel.nativeBox(canvas, 10, 310, 340, 69, 0x40000000);
        canvas.drawString("兽诀", 20, 317, 0xFF1FB8FF);
        GameContext.drawSlot(canvas, 24, 340);
        if (book != null) PetHatchPanel.drawItem(canvas, book, 26, 341);
        // The book's name is read reflectively from a public name field; on any failure the drag
        // hint stays.
        String name = "从背包拖入宠物技能书"; try { if (book != null) name = (String) book.getClass().getField("name").get(book); } catch (Exception ignored) {}
        canvas.drawString(shortName(name, 24), 66, 339, 0xFFDCE070);
        canvas.drawString("右键图标可取消选择", 66, 358, 0xFF8A8A8A);
        drawWrapped(canvas, status, 18, 389, 324, 2, busy ? 0xFFDCE070 : 0xFFFFFFFF);
        canvas.drawString("每次消耗一本，随机覆盖已有技能。", 18, 427, 0xFF1FB8FF);
        canvas.drawString("出生技能数固定；零技能宠物无法打书。", 18, 444, 0xFF1FB8FF);
        super.paintTo(canvas);
    }

    private void drawPreview(RenderCanvas canvas, PetClient.PetData data) {
        // The second argument asks for a reload when the pet's image differs from the last one
        // drawn; image is then updated so later frames reuse the sprite.
        Sprite preview = PetPanel.previewSprite(data.image, image != data.image);
        image = data.image;
        if (preview != null) {
            boolean monster = PetPanel.isSmallMonster(data.image);
            int frameWidth = monster ? 60 : 150;
            int crop = monster ? 60 : 100;
            int inset = (frameWidth - crop) / 2;
            // Small monsters use 60-pixel frames cycling through 10 pictures; others use 150-pixel
            // frames with a centred 100-pixel crop cycling through 4. Halving frame shows each
            // picture for two ticks. Example: frame 13 on a non-monster gives picture 6 % 4 = 2,
            // source x 2*150+25 = 325, y 625.
            canvas.drawSpriteRegion(preview, 185 + (165 - crop) / 2, monster ? 64 : 44, (frame / 2) % (monster ? 10 : 4) * frameWidth + inset, 4 * frameWidth + inset, crop, crop);
        } else {
            canvas.drawString("预览加载中…", 222, 110, 0xFF8A8A8A);
        }
        String line = shortName(data.name, 10) + " Lv." + data.level;
        canvas.drawString(line, centered(line, 185, 165), 145, PetPanel.qualityColor(data.quality));
        String line2 = data.active ? "【出战中】" : data.locked ? "【已锁定】" : "【待命】";
        canvas.drawString(line2, centered(line2, 185, 165), 163, data.active ? 0xFF00FF00 : 0xFFFFFFFF);
        String line3 = "品质：" + PetPanel.qualityName(data.quality) + "  评分：" + PetClient.displayScore(data.qualityScore, data.skillIds);
        canvas.drawString(line3, centered(line3, 185, 165), 183, PetPanel.qualityColor(data.quality));
    }

    /**
     * Each line grows one character at a time while the measured width fits, then the longest
     * fitting prefix is drawn. Lines are 17 pixels apart, and text beyond maxLines is not drawn.
     */
    private static void drawWrapped(RenderCanvas canvas, String text, int left, int top, int width, int maxLines, int color) {
        int line = 0, start = 0;
        while (line < maxLines && start < text.length()) {
            int end = start + 1;
            while (end <= text.length() && TextLabel.measureText(text.substring(start, end)) <= width) end++;
            // 每行至少放一个字符
            if (end - 1 <= start) end = start + 2;
            String part = text.substring(start, end - 1);
            if (line == maxLines - 1 && end - 1 < text.length()) part = shortName(part, Math.max(1, part.length()));
            canvas.drawString(part, left, top + line * 17, color);
            start = end - 1;
            line++;
        }
    }

    /**
     * Returns the slot under a point, or -1, including in the 10-pixel gaps. Example: x 65 gives
     * slot 0 but lies past 60, so -1; x 75 gives slot 1.
     */
    static int skillAt(int x, int y) {
        if (y < SKILL_Y || y >= SKILL_Y + SKILL_SIZE) return -1;
        int slot = (x - SKILL_X) / SKILL_GAP;
        return x < SKILL_X || slot < 0 || slot >= 6 || x >= SKILL_X + slot * SKILL_GAP + SKILL_SIZE ? -1 : slot;
    }

    /**
     * Bounds of the 28-pixel book slot drawn at 24,340, used for the right-click clear and for
     * drag-out hover.
     */
    private static boolean inside(MouseEvent event) { return event.getX() >= 24 && event.getX() < 52 && event.getY() >= 340 && event.getY() < 368; }

    /**
     * An unknown detail is requested and the tooltip cleared; skillDetailChanged calls back here
     * once the detail arrives.
     */
    private void showSkill(int skillId) {
        PetClient.SkillData detail = PetClient.skillDetail(skillId);
        if (detail == null) {
            PetClient.requestSkillDetail(hero, skillId);
            showTooltip((Rectangle) null, (Paintable) null, 0, 0);
            return;
        }
        Paintable tooltip = PetPanel.nativeSkillTooltip(hero, detail);
        if (tooltip != null) showTooltip((Rectangle) null, tooltip, hoverX, hoverY);
    }
    private void clearSkill() { hovered = 0; showTooltip((Rectangle) null, (Paintable) null, 0, 0); }
    @Override protected void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_EXITED) { hover = null; clearSkill(); }
        // A right-click on the book slot clears the preselection unless a request is pending;
        // nothing is sent to the server.
        if (!busy && event.getID() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON3 && inside(event)) { book = null; bookSlot = -1; repaint(); }
        super.processMouseEvent(event);
    }
    @Override protected void processMouseMotionEvent(MouseEvent event) {
        hoverX = event.getX(); hoverY = event.getY(); hover = inside(event) ? book : null;
        PetClient.PetData data = pet();
        int slot = skillAt(hoverX, hoverY);
        int skillId = data == null || slot < 0 ? 0 : data.skillIds[slot];
        // The tooltip is rebuilt only when the skill id under the mouse changes, so moving within
        // a slot or between slots with the same id keeps it.
        if (skillId != hovered) {
            clearSkill(); hovered = skillId;
            if (skillId > 0) showSkill(skillId);
        }
        super.processMouseMotionEvent(event);
    }
    @Override protected void processMouseWheelEvent(MouseWheelEvent event) {
        // Wheel events over the pet list box scroll by whole rows, using the same clamp as reload,
        // and are consumed; others pass on.
        if (event.getX() < 175 && event.getY() >= 40 && event.getY() < 210) { off = Math.max(0, Math.min(off + event.getWheelRotation(), Math.max(0, PetClient.pets(hero).size() - 4))); reload(); repaint(); event.consume(); return; }
        super.processMouseWheelEvent(event);
    }
    private final class PetRow extends Widget {
        final int row; final TextLabel label = new TextLabel("", -11167);
        PetRow(int row) { this.row = row; enableEvents(0x10L); }
        @Override protected void processMouseEvent(MouseEvent event) {
            // Ignored while busy. Resetting image to -1 makes the new pet's preview load, and the
            // tooltip is cleared because its slots now belong to another pet.
            if (!busy && event.getID() == 502 && contains(event.getX(), event.getY())) { selected = off + row; image = -1; clearSkill(); reload(); repaint(); }
            super.processMouseEvent(event);
        }
        /**
         * The row is highlighted when it shows the selected pet; the label is vertically centred
         * with a 12-pixel left margin.
         */
        @Override public void paintTo(RenderCanvas canvas) { canvas.shadeRect(0, 0, getWidth(), getHeight(), selected == off + row ? 0xFF007F8A : 0xBF000000); canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, 0xFF000000); label.paint(canvas, 12, Math.max(0, (getHeight() - label.getHeight()) / 2), 0, 0); super.paintTo(canvas); }
    }

    /**
     * Carries a decoded status packet from the packet thread to the event thread.
     */
    private static final class Status {
        final int nonce; final String message;
        Status(int nonce, String message) { this.nonce = nonce; this.message = message; }
    }
}
