/*
 * Shows a movable panel where the player drags items from the inventory to inlay a gem, drill a
 * new socket, or remove a gem, chosen by state.mode (2 drill, 3 remove, anything else inlay). The
 * static show() is the entry point: it reuses or creates one panel per game root, installs a fresh
 * GemClient.State, re-resolves the current selections against it, and reveals the panel and the
 * inventory. acceptDrop and the mouse handlers fill or clear the two slots. actionPerformed
 * validates the selections and sends one request. The waiting flag and requestSequence tie that
 * request to the next show() or to a four-second watchdog, whichever comes first. Painting reads
 * the same fields, so each handler repaints after it changes them.
 */
package game;

import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TooltipSource;
import app.ui.panel.GameContext;
import app.ui.panel.InventoryPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Panel showing the gem inlay, socket drilling and gem removal flow.
 */
public final class GemPanel extends BasePanel implements TooltipSource, Renderable, ActionListener {
    private static final String LIVE_DRAG_ITEM_MARKER = "ANYING_GEM_LIVE_DRAG_ITEM";
    /**
     * Weak keys by game root, with values wrapped in WeakReference, so neither the root nor the
     * panel is kept alive by this map; show() rebuilds the panel when the reference has been
     * cleared.
     */
    private static final Map PANELS = new WeakHashMap();
    private static final int PANEL_X = 0;
    private static final int PANEL_Y = 100;
    private static final int WIDTH = 230;
    private static final int HEIGHT = 250;
    private static final int EQUIPMENT_X = 36;
    private static final int GEM_X = 166;
    private static final int SLOT_Y = 36;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int CYAN = 0xFF1FB8FF;
    private static final int GOLD = 0xFFDCE070;
    private static final int GREEN = 0xFF00FF00;
    private static final int RED = 0xFFFF0000;
    private static final long RESPONSE_TIMEOUT_MS = 4000L;
    /**
     * Resolved on first use by drawItem and then shared by every panel.
     */
    private static Method drawItemMethod;
    private final Object gameRoot;
    private GemClient.State state;
    private GemClient.Item equipment;
    private GemClient.Item gem;
    private Object equipmentObject;
    private Object gemObject;
    private Object hover;
    /**
     * -1 means no socket; otherwise an index into equipment.sockets below equipment.capacity, used
     * only in remove mode.
     */
    private int selectedSocket = -1;
    /**
     * True from a successful send until show() or the watchdog clears it; while set, confirm,
     * cancel, drops and right-click clearing are ignored.
     */
    private boolean waiting;
    private boolean errorStatus;
    /**
     * Bumped on every send, every show(), every send failure and every timeout, so a watchdog acts
     * only if nothing else has happened since its own request.
     */
    private long requestSequence;
    private String status = "请从背包拖入装备和宝石";

    /**
     * Starts hidden until show() reveals it; both buttons report their command strings to
     * actionPerformed on this panel.
     */
    private GemPanel(Object gameRoot) {
        this.gameRoot = gameRoot;
        this.setMovable(true);
        this.setVisible(false);
        this.setBounds(0, 100, 230, 250);
        this.add(GoldButtons.create(2, "确认操作", "confirm", this, 34, 227, 100, 19));
        this.add(GoldButtons.create(2, "取消", "cancel", this, 140, 227, 55, 19));
    }

    /**
     * Returns silently when the context is not an AWT Container, and prints rather than rethrows
     * any failure so a bad state cannot break the caller.
     */
    static synchronized void show(Object root, final GemClient.State state) {
        try {
            Object parent = PetPanel.call(root, "getContext");
            if(!(parent instanceof Container)) {
                return;
            }
            Container container = (Container)parent;
            WeakReference cached = (WeakReference)PANELS.get(root);
            GemPanel panel = cached == null ? null : (GemPanel)cached.get();
            // A cached panel attached to a different container is abandoned; the new one is added
            // at index 0 so it sits above its siblings.
            if(panel == null || panel.getParent() != container) {
                panel = new GemPanel(root);
                container.add(panel, 0);
                PANELS.put(root, new WeakReference(panel));
            }
            panel.setLocation(0, 100);
            panel.state = state;
            panel.waiting = false;
            // Invalidates any pending watchdog, because this state is the server's answer and the
            // earlier request no longer needs a timeout.
            ++panel.requestSequence;
            // Must run after state is assigned, because it searches the new state's lists for the
            // previously chosen items.
            panel.refreshSelections();
            panel.status = state.message != null && state.message.length() != 0?state.message:panel.emptyStatus();
            // A non-empty message without the success word is shown as an error; an empty or
            // missing message is not.
            panel.errorStatus = state.message != null && state.message.length() > 0 && state.message.indexOf("成功") < 0;
            panel.setVisible(true);
            panel.refresh();
            showInventory(parent);
            panel.repaint();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a State carrying only the message and routes it through show() on the event thread,
     * so it can be called from any thread.
     */
    static void showError(final Object root, final String message) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                GemClient.State state = new GemClient.State();
                state.message = message;
                GemPanel.show(root, state);
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        // Cancel only hides the panel; it is ignored while a request is outstanding so the reply
        // still has a visible panel to update.
        if("cancel".equals(command)) {
            if(!this.waiting) {
                this.setVisible(false);
            }
        } else if("confirm".equals(command) && !this.waiting) {
            boolean removeMode = this.isRemoveMode();
            boolean drillMode = this.isDrillMode();
            // Remove mode needs only the equipment; drill and inlay also need the material in the
            // right slot.
            if(this.equipment == null || !removeMode && this.gem == null) {
                this.status = removeMode?"条件不足：请放入已镶嵌宝石的装备":(this.isDrillMode()?"条件不足：请放入装备和开孔器":"条件不足：请放入装备和宝石");
                this.errorStatus = true;
                this.repaint();
                return;
            }
            if(removeMode && !this.validSelectedSocket()) {
                this.status = "请选择已镶嵌宝石的孔位";
                this.errorStatus = true;
                this.repaint();
                return;
            }
            // Drilling is refused once capacity has reached the equipment's limit, e.g. capacity 3
            // with limit 3.
            if(drillMode && this.equipment.capacity >= this.equipment.limit) {
                this.status = "该装备已经达到孔位上限";
                this.errorStatus = true;
                this.repaint();
                return;
            }
            // Inlay needs a free socket: with capacity 3 and sockets {5,0,7}, used() is 2, so one
            // socket is still open.
            if(!removeMode && !drillMode && used(this.equipment) >= this.equipment.capacity) {
                this.status = this.equipment.capacity == 0?"该装备还没有开孔":"该装备没有空镶嵌孔";
                this.errorStatus = true;
                this.repaint();
                return;
            }

            this.waiting = true;
            this.errorStatus = false;
            // The value after increment identifies this request; the watchdog compares against it
            // later.
            final long sequence = ++this.requestSequence;
            this.status = removeMode?"正在摘除宝石，请稍候……":(drillMode?"正在尝试开孔，请稍候……":"正在提交镶嵌请求，请稍候……");
            this.repaint();
            // Drill and inlay both pass the right-hand slot's inventory position; remove passes
            // the selected socket index instead.
            boolean sent = removeMode
                ? GemClient.requestRemove(this.gameRoot, this.equipment.position, this.selectedSocket)
                : drillMode
                    ? GemClient.requestOpenSocket(this.gameRoot, this.equipment.position, this.gem.position)
                    : GemClient.requestSocket(this.gameRoot, this.equipment.position, this.gem.position);
            // A failed send ends the wait at once and bumps the sequence again, so no watchdog is
            // started for it.
            if(!sent) {
                this.waiting = false;
                ++this.requestSequence;
                this.status = "发送失败，请检查连接后重试";
                this.errorStatus = true;
                this.repaint();
            } else {
                this.startResponseWatchdog(sequence);
            }

        }
    }

    @Override
    public void acceptDrop(TooltipSource source, int x, int y) {
        // Only inventory drags are accepted, and only once a state exists; every rejection calls
        // onDragDiscarded so the source can restore its item.
        if(this.waiting || !(source instanceof InventoryPanel) || this.state == null) {
            source.onDragDiscarded();
            return;
        }
        Object dragged = source.getDragData();
        // The inventory's selected slot is read by reflection and is -1 when it cannot be read.
        GemClient.Item item = GemClient.itemFromNativeDrag(inventorySelection(source), dragged);
        if(item == null) {
            this.status = "无法识别拖入物品，请重新拖入";
            this.errorStatus = true;
            source.onDragDiscarded();
            this.repaint();
            return;
        }
        // Goods types 1, 2 and 3 count as equipment and are tested first, before any material
        // check.
        boolean isEquipment = item.goodsType == 1 || item.goodsType == 2 || item.goodsType == 3;
        // A material must have a gem definition whose drill flag matches the mode, so drills are
        // rejected in inlay mode and gems are rejected in drill mode.
        boolean isMaterial = GemClient.definition(item.id) != null && GemClient.isDrill(item.id) == this.isDrillMode();
        if(isEquipment) {
            this.errorStatus = false;
            this.equipment = item;
            this.equipmentObject = dragged;
            // Dropping equipment in remove mode preselects its lowest filled socket.
            if(this.isRemoveMode()) {
                this.selectFirstSocket();
            }
            this.status = this.isRemoveMode() ? this.readyStatus() : (this.gem == null ? this.materialStatus() : this.readyStatus());
        } else if(isMaterial && !this.isRemoveMode()) {
            this.errorStatus = false;
            this.gem = item;
            this.gemObject = dragged;
            this.status = this.equipment == null ? "请再放入装备" : this.readyStatus();
        } else {
            this.status = this.isRemoveMode() ? "宝石摘除只需放入装备，再选择孔位" : (this.isDrillMode() ? "只能放入可开孔装备和开孔器" : "只能放入可镶嵌装备和宝石");
            this.errorStatus = true;
            source.onDragDiscarded();
            this.repaint();
            return;
        }

        source.onDragAccepted();
        this.repaint();
    }

    @Override
    public void onDragAccepted() {
    }

    @Override
    public Object getDragData() {
        return this.hover;
    }

    @Override
    public void onDragDiscarded() {
        this.hover = null;
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        // Title and labels follow the mode; super.paintTo runs last so the buttons are drawn over
        // the text.
        GameContext.drawWindow(canvas, this.isRemoveMode() ? "宝石摘除" : (this.isDrillMode() ? "装备开孔" : "宝石镶嵌"), this.getWidth(), this.getHeight());
        GameContext.drawSlot(canvas, 36, 36);
        GameContext.drawSlot(canvas, 166, 36);
        if(this.equipmentObject != null) {
            drawItem(canvas, this.equipmentObject, 38, 37);
        }

        if(this.isRemoveMode()) {
            // In remove mode the right slot previews the lower-tier gem that would be refunded,
            // not an inventory item.
            this.drawSelectedGem(canvas, 168, 37);
        } else if(this.gemObject != null) {
            drawItem(canvas, this.gemObject, 168, 37);
        }

        canvas.drawString("装备", 37, 82, CYAN);
        canvas.drawString(this.isRemoveMode() ? "降级返还" : (this.isDrillMode() ? "开孔器" : "宝石"), 154, 82, CYAN);
        canvas.drawString(this.isRemoveMode() ? "→" : "+", 111, 54, GOLD);
        if(this.isRemoveMode()) {
            this.drawSockets(canvas);
            canvas.drawString(this.equipmentText(), 8, 145, this.equipment == null?RED:WHITE);
            canvas.drawString(this.refundText(), 8, 163, this.validSelectedSocket()?GOLD:RED);
            canvas.drawString("一级原级返还；二至十级降一级返还", 8, 181, GOLD);
            canvas.drawString(this.status, 8, 201, this.statusColor());
        } else {
            canvas.drawString("当前金币：" + (this.state == null?0:this.state.money), 8, 105, WHITE);
            canvas.drawString(this.equipmentText(), 8, 124, this.equipment == null?RED:WHITE);
            canvas.drawString(this.gemText(), 8, 143, this.gem == null?RED:WHITE);
            canvas.drawString(this.isDrillMode() ? "开孔失败也消耗开孔器" : "宝石镶嵌后可降级摘除", 8, 163, GOLD);
            canvas.drawString(this.isDrillMode() ? "孔位上限由装备品质决定" : "摘除后孔位保留，宝石返还背包", 8, 179, GOLD);
            canvas.drawString(this.status, 8, 199, this.statusColor());
        }

        super.paintTo(canvas);
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        // 501 is MouseEvent.MOUSE_PRESSED and button 1 is the left button; a left press selects a
        // socket only in remove mode, while idle, with equipment present.
        if(event.getID() == 501 && event.getButton() == 1 && this.isRemoveMode() && !this.waiting && this.equipment != null) {
            int socket = this.socketAt(event.getX(), event.getY());
            // socketAt returns -1 for empty sockets, so clicking one leaves the selection
            // unchanged.
            if(socket >= 0) {
                this.selectedSocket = socket;
                this.errorStatus = false;
                this.status = this.readyStatus();
                this.repaint();
            }
        }
        // A right press on a slot clears it; clearing the equipment also drops the socket
        // selection but keeps the material.
        if(event.getID() == 501 && event.getButton() == 3 && !this.waiting) {
            if(inside(event.getX(), event.getY(), 36, 36)) {
                this.equipment = null;
                this.equipmentObject = null;
                this.selectedSocket = -1;
                this.status = "请放入装备";
                this.errorStatus = false;
                this.repaint();
            } else if(!this.isRemoveMode() && inside(event.getX(), event.getY(), 166, 36)) {
                this.gem = null;
                this.gemObject = null;
                this.status = this.materialStatus();
                this.errorStatus = false;
                this.repaint();
            }
        }
        super.processMouseEvent(event);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
        // Any point outside both slots clears hover; getDragData hands it out, so dragging starts
        // from whichever slot is under the pointer.
        this.hover = null;
        if(inside(event.getX(), event.getY(), 36, 36)) {
            this.hover = this.equipmentObject;
        } else if(inside(event.getX(), event.getY(), 166, 36)) {
            this.hover = this.gemObject;
        }
        super.processMouseMotionEvent(event);
    }

    /**
     * Re-finds each chosen item in the new state by position and id; an item that moved, changed
     * or was consumed is dropped.
     */
    private void refreshSelections() {
        if(this.equipment != null) {
            this.equipment = this.find(this.equipment.position, this.equipment.id, true);
            if(this.equipment == null) {
                this.equipmentObject = null;
            }
            // A stale socket selection, for example after a gem was removed, falls back to the
            // first filled socket.
            if(this.isRemoveMode() && !this.validSelectedSocket()) {
                this.selectFirstSocket();
            }
        }
        if(!this.isRemoveMode() && this.gem != null) {
            this.gem = this.find(this.gem.position, this.gem.id, false);
            // The material is also dropped if the mode changed and its drill flag no longer fits.
            if(this.gem == null || GemClient.isDrill(this.gem.id) != this.isDrillMode()) {
                this.gem = null;
                this.gemObject = null;
            }
        }
    }

    /**
     * Expects state to be set; equipment is looked up in state.equipments and materials in
     * state.gems.
     */
    private GemClient.Item find(int position, int id, boolean equipmentList) {
        return findIn(equipmentList?this.state.equipments:this.state.gems, position, id, true);
    }

    /**
     * Returns the first item at the position; with matchId false any id would match, but every
     * caller here passes true.
     */
    private static GemClient.Item findIn(ArrayList list, int position, int id, boolean matchId) {
        for(int index = 0; index < list.size(); ++index) {
            GemClient.Item item = (GemClient.Item)list.get(index);
            if(item.position == position && (!matchId || item.id == id)) {
                return item;
            }
        }

        return null;
    }

    private String equipmentText() {
        return this.equipment == null?"装备：未放入":"装备：" + this.equipment.name + "  [镶" + used(this.equipment) + "/孔" + this.equipment.capacity + "/上限" + this.equipment.limit + "]";
    }

    private String gemText() {
        if(this.gem == null) {
            return this.isDrillMode() ? "开孔器：未放入" : "宝石：未放入";
        }
        GemClient.Definition definition = GemClient.definition(this.gem.id);
        if(definition == null) {
            return this.isDrillMode() ? "开孔器：未知" : "宝石：未知";
        }
        // Kind 2 definitions are drills and show a success rate indexed by the current socket
        // count.
        if(definition.kind == 2) {
            int capacity = this.equipment == null?0:this.equipment.capacity;
            // success rate in percent for opening the next socket, by current socket count
            int[] rates = new int[]{70, 55, 40, 25, 10, 5};
            // Capacity 2 gives "40"; capacity 6 or more, beyond the table, gives "0".
            String rate = capacity >= 0 && capacity < rates.length ? String.valueOf(rates[capacity]) : "0";
            return "开孔器：" + definition.name + " x" + this.gem.amount + "  下一孔成功率 " + rate + "%";
        }
        StringBuffer buffer = (new StringBuffer("宝石：")).append(definition.name).append(" x").append(this.gem.amount).append("  费用 ").append(definition.fee);

        // types and values are parallel arrays; zero type entries are skipped.
        for(int index = 0; index < definition.types.length; ++index) {
            if(definition.types[index] != 0) {
                buffer.append("  ").append(GemClient.effectName(definition.types[index])).append("+").append(definition.values[index]);
            }
        }

        return buffer.toString();
    }

    private String readyStatus() {
        return this.isRemoveMode()
            ? (this.validSelectedSocket() ? "确认摘除：宝石降级返还，孔位保留" : "请点击选择已镶嵌的孔位")
            : (this.isDrillMode() ? "材料齐全，确认后尝试开启下一孔" : "材料齐全，确认后将永久镶嵌");
    }

    private boolean isDrillMode() {
        return this.state != null && this.state.mode == 2;
    }

    private boolean isRemoveMode() {
        return this.state != null && this.state.mode == 3;
    }

    private String emptyStatus() {
        return this.isRemoveMode()
            ? "请从背包拖入已镶嵌宝石的装备"
            : (this.isDrillMode() ? "请从背包拖入装备和开孔器" : "请从背包拖入装备和宝石");
    }

    private String materialStatus() {
        return this.isRemoveMode() ? "请选择已镶嵌的孔位" : (this.isDrillMode() ? "请再放入开孔器" : "请再放入宝石");
    }

    /**
     * Precedence runs waiting gold, then error red, then green for a success message, then green
     * or red by whether the current mode's inputs are complete.
     */
    private int statusColor() {
        if(this.waiting) {
            return GOLD;
        } else if(this.errorStatus) {
            return RED;
        } else if(this.status != null && this.status.indexOf("成功") >= 0) {
            return GREEN;
        } else {
            return this.isRemoveMode()
                ? (this.equipment != null && this.validSelectedSocket() ? GREEN : RED)
                : (this.equipment != null && this.gem != null ? GREEN : RED);
        }
    }

    /**
     * Leaves -1 when there is no equipment or every socket below capacity is empty.
     */
    private void selectFirstSocket() {
        this.selectedSocket = -1;
        if(this.equipment == null) {
            return;
        }
        for(int index = 0; index < this.equipment.capacity; ++index) {
            if(this.equipment.sockets[index] != 0) {
                this.selectedSocket = index;
                return;
            }
        }
    }

    /**
     * A socket holds a gem when its entry is non-zero; the bounds checks keep the array access
     * within capacity.
     */
    private boolean validSelectedSocket() {
        return this.equipment != null
            && this.selectedSocket >= 0
            && this.selectedSocket < this.equipment.capacity
            && this.equipment.sockets[this.selectedSocket] != 0;
    }

    /**
     * Sockets are 30-pixel cells in the row y 96 to 125, centred like drawSockets; with capacity
     * 4, startX is (230 - 120) / 2 = 55, so x = 100 falls in cell 1 (85 to 114).
     */
    private int socketAt(int x, int y) {
        if(y < 96 || y >= 126) {
            return -1;
        }
        int startX = this.socketStartX();
        for(int index = 0; this.equipment != null && index < this.equipment.capacity; ++index) {
            int left = startX + index * 30;
            if(x >= left && x < left + 30) {
                return index < this.equipment.capacity && this.equipment.sockets[index] != 0 ? index : -1;
            }
        }
        return -1;
    }

    private void drawSockets(RenderCanvas canvas) {
        // Without equipment, six empty placeholder cells are drawn; the layout must match
        // socketStartX so clicks land on the cells shown.
        int count = this.equipment == null ? 6 : this.equipment.capacity;
        int startX = (WIDTH - count * 30) / 2;
        for(int index = 0; index < count; ++index) {
            int x = startX + index * 30;
            GameContext.drawSlot(canvas, x, 96);
            if(this.equipment != null && index < this.equipment.capacity && this.equipment.sockets[index] != 0) {
                GemClient.Definition definition = GemClient.definition(this.equipment.sockets[index]);
                if(definition != null && GameContext.iconSheet != null) {
                    // Icon n is cut from column (n - 1) * 24 of row 420 in the icon sheet, e.g.
                    // icon 1 starts at x 0.
                    canvas.drawSpriteRegion(GameContext.iconSheet, x + 2, 97, (definition.icon - 1) * 24, 420, 24, 24);
                }
            }
            if(index == this.selectedSocket) {
                canvas.drawString("*", x + 10, 125, GOLD);
            }
        }
    }

    private int socketStartX() {
        return (WIDTH - (this.equipment == null?6:this.equipment.capacity) * 30) / 2;
    }

    private void drawSelectedGem(RenderCanvas canvas, int x, int y) {
        GemClient.Definition def = this.refundDefinition();
        if(def != null && GameContext.iconSheet != null) {
            canvas.drawSpriteRegion(GameContext.iconSheet, x, y, (def.icon - 1) * 24, 420, 24, 24);
        }
    }

    /**
     * The refund preview is the lower-tier definition of the gem id stored in the selected socket.
     */
    private GemClient.Definition refundDefinition() {
        if(!this.validSelectedSocket()) return null;
        return GemClient.lowerTierDefinition(this.equipment.sockets[this.selectedSocket]);
    }

    private String refundText() {
        if(!this.validSelectedSocket()) return "返还：未选择宝石";
        GemClient.Definition current = GemClient.definition(this.equipment.sockets[this.selectedSocket]);
        GemClient.Definition refund = this.refundDefinition();
        if(current == null || refund == null) return "返还：宝石数据异常";
        return current.name + "  →  " + refund.name;
    }

    /**
     * A daemon thread sleeps the timeout and then hands back to the event thread, so panel fields
     * are only touched there.
     */
    private void startResponseWatchdog(final long sequence) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(RESPONSE_TIMEOUT_MS);
                } catch (InterruptedException e) {
                    return;
                }

                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Acts only if this exact request is still pending; any reply or newer
                        // request has already moved the sequence.
                        if(GemPanel.this.waiting && GemPanel.this.requestSequence == sequence) {
                            GemPanel.this.waiting = false;
                            ++GemPanel.this.requestSequence;
                            GemPanel.this.errorStatus = true;
                            GemPanel.this.status = "服务器响应超时，已取消等待并同步最新状态";
                            GemPanel.this.repaint();
                            // After giving up, it asks the server for a fresh state in the current
                            // mode; that reply arrives through show().
                            if(!GemClient.requestState(GemPanel.this.gameRoot, GemPanel.this.state.mode)) {
                                GemPanel.this.status = "连接异常，无法同步宝石状态";
                                GemPanel.this.repaint();
                            }

                        }
                    }
                });
            }
        }, "anying-gem-response-timeout");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Counts the non-zero socket entries below capacity, ignoring any entries beyond it.
     */
    private static int used(GemClient.Item item) {
        int count = 0;

        for(int index = 0; index < item.capacity; ++index) {
            if(item.sockets[index] != 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Hit test for a 30 by 30 cell whose top-left corner is (left, top), matching the slots drawn
     * in paintTo.
     */
    private static boolean inside(int x, int y, int left, int top) {
        return x >= left && x < left + 30 && y >= top && y < top + 30;
    }

    /**
     * Looks up GameContext.drawItem by reflection with the item class loaded by name; any failure
     * is swallowed and the slot is simply left empty.
     */
    private static void drawItem(RenderCanvas canvas, Object item, int x, int y) {
        try {
            if(drawItemMethod == null) {
                drawItemMethod = GameContext.class.getMethod("drawItem", new Class[]{RenderCanvas.class, Class.forName("app.equipment.Item"), Integer.TYPE, Integer.TYPE});
            }

            drawItemMethod.invoke((Object)null, new Object[]{canvas, item, new Integer(x), new Integer(y)});
        } catch (Throwable e) {
            ;
        }

    }

    /**
     * Reads the source's private selectedSlot field by reflection, returning -1 if the field is
     * missing or unreadable.
     */
    private static int inventorySelection(Object source) {
        try {
            Field field = source.getClass().getDeclaredField("selectedSlot");
            field.setAccessible(true);
            return field.getInt(source);
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Calls getInventory on the context and shows the result if it is a Component; failures leave
     * the inventory as it was.
     */
    private static void showInventory(Object container) {
        try {
            Object inventory = container.getClass().getMethod("getInventory", new Class[0]).invoke(container, new Object[0]);
            if(inventory instanceof Component) {
                ((Component)inventory).setVisible(true);
            }
        } catch (Throwable e) {
            ;
        }

    }
}
