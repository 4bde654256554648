/*
 * Shows a draggable window where the player places an egg item and an incubator item from the
 * inventory and then confirms hatching. show opens or reuses one panel per root object, preloads
 * the incubator from a given inventory slot and stores a nonce. Drops, right-clicks and the two
 * buttons then edit the slots until confirm sends the slot indices, item ids and nonce to
 * PetClient.confirmHatch. The panel keeps item references and slot indices only. While it waits
 * for the reply every edit is blocked, and resultReceived ends the wait and hides the panel.
 */
package game;

import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TooltipSource;
import app.equipment.Hero;
import app.ui.panel.GameContext;
import app.ui.panel.InventoryPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

public final class PetHatchPanel extends BasePanel implements TooltipSource, Renderable, ActionListener {
    /**
     * Maps each root to a WeakReference to its panel, so this cache keeps neither the key nor the
     * panel alive.
     */
    private static final Map PANELS = new WeakHashMap();
    private static final int PANEL_X = 0;
    private static final int PANEL_Y = 100;
    private static final int WIDTH = 230;
    private static final int HEIGHT = 225;
    private static final int EGG_X = 36;
    private static final int INCUBATOR_X = 166;
    private static final int SLOT_Y = 36;
    private static final int WHITE = -1;
    private static final int CYAN = -14698241;
    private static final int GOLD = -2301840;
    private static final int GREEN = -16711936;
    private static final int RED = -65536;
    /**
     * Looked up on the first draw. A failed lookup leaves it null, so the lookup is retried on the
     * next draw and that item is simply not drawn.
     */
    private static Method drawItemMethod;

    private final Object gameRoot;
    private Object egg;
    private Object incubator;
    private int eggSlot = -1;
    private int incubatorSlot = -1;
    /**
     * Set by show and passed unchanged to confirmHatch; the panel never alters it.
     */
    private int nonce;
    /**
     * True between confirm and resultReceived. While it is set, cancel, confirm, drops and
     * right-click clears are all ignored.
     */
    private boolean waiting;
    private String status = "请从背包拖入宠物蛋和宠物孵化器";
    private Object hover;

    private PetHatchPanel(Object root) {
        gameRoot = root;
        setMovable(true);
        setVisible(false);
        setBounds(PANEL_X, PANEL_Y, WIDTH, HEIGHT);
        add(GoldButtons.create(2, "确定", "confirm", this, 80, 202, 44, 19));
        add(GoldButtons.create(2, "取消", "cancel", this, 126, 202, 44, 19));
    }

    static synchronized void show(Object root, int incubSlot, int incubItemId, int n) {
        try {
            Object base = PetPanel.call(root, "getContext");
            if (!(base instanceof Container)) {
                return;
            }
            Container parent = (Container) base;
            WeakReference cached = (WeakReference) PANELS.get(root);
            PetHatchPanel panel = cached == null ? null : (PetHatchPanel) cached.get();
            // A new panel is built when none is cached, the cached one was collected, or the game
            // context container has changed, so the panel always belongs to the current container.
            if (panel == null || panel.getParent() != parent) {
                panel = new PetHatchPanel(root);
                parent.add(panel, 0);
                PANELS.put(root, new WeakReference(panel));
            }
            panel.setLocation(PANEL_X, PANEL_Y);
            // Every show starts with an empty egg slot, which discards any egg placed earlier.
            panel.egg = null;
            panel.eggSlot = -1;
            panel.incubator = inventoryItem(root, incubSlot);
            // The incubator is preloaded only if that inventory slot still holds subtype 43 with
            // the expected item id. Otherwise the slot starts empty and the player must drag one
            // in.
            if (!isSpecial(panel.incubator, 43) || itemId(panel.incubator) != incubItemId) {
                panel.incubator = null;
                panel.incubatorSlot = -1;
            } else {
                panel.incubatorSlot = incubSlot;
            }
            panel.nonce = n;
            panel.waiting = false;
            panel.status = "请从背包拖入宠物蛋";
            panel.setVisible(true);
            panel.bringToFront();
            // Opens the inventory as well, because acceptDrop only takes items dragged from an
            // InventoryPanel.
            showInventory(base);
            panel.repaint();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Hides the panel whether or not hatching succeeded, so the next show starts with fresh slots.
     */
    static synchronized void resultReceived(Object root) {
        WeakReference cached = (WeakReference) PANELS.get(root);
        PetHatchPanel panel = cached == null ? null : (PetHatchPanel) cached.get();
        if (panel != null) {
            panel.waiting = false;
            panel.setVisible(false);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if ("cancel".equals(command)) {
            if (!waiting) {
                setVisible(false);
            }
        } else if ("confirm".equals(command) && !waiting) {
            // Rechecks both subtypes and both slot indices here, whereas materialsReady only tests
            // that both items are non-null.
            if (isSpecial(egg, 41) && isSpecial(incubator, 43) && eggSlot >= 0 && incubatorSlot >= 0) {
                // waiting is set before the request goes out, so a second click cannot send a
                // duplicate.
                waiting = true;
                status = "正在孵化，请稍候……";
                repaint();
                PetClient.confirmHatch(gameRoot, eggSlot, itemId(egg), incubatorSlot, itemId(incubator), nonce);
            } else {
                status = "条件不足：请放入宠物蛋和通用宠物孵化器";
                repaint();
            }
        }
    }

    @Override
    public void acceptDrop(TooltipSource slot, int x, int y) {
        if (waiting || !(slot instanceof InventoryPanel)) {
            slot.onDragDiscarded();
            return;
        }
        Object item = slot.getDragData();
        if (!(item instanceof Hero)) {
            slot.onDragDiscarded();
            return;
        }
        // The item's inventory position comes from the source panel's private selectedSlot field;
        // -1 means it could not be read, and the drop is rejected.
        int slotIndex = inventorySelection(slot);
        if (slotIndex < 0) {
            slot.onDragDiscarded();
            return;
        }
        // Subtype 41 fills the egg slot and 43 fills the incubator slot. Dropping a second item of
        // the same kind replaces the first.
        if (isSpecial(item, 41)) {
            egg = item;
            eggSlot = slotIndex;
            status = incubator == null ? "请放入通用宠物孵化器" : "材料齐全，点击确定开始孵化";
        } else if (isSpecial(item, 43)) {
            incubator = item;
            incubatorSlot = slotIndex;
            status = egg == null ? "请放入宠物蛋" : "材料齐全，点击确定开始孵化";
        } else {
            status = "这里只能放入宠物蛋或通用宠物孵化器";
            slot.onDragDiscarded();
            repaint();
            return;
        }
        // Tells the source panel the drop was taken. Every rejecting path calls onDragDiscarded
        // instead.
        slot.onDragAccepted();
        repaint();
    }

    @Override
    public void onDragAccepted() {
    }

    @Override
    public Object getDragData() {
        return hover;
    }

    @Override
    public void onDragDiscarded() {
        hover = null;
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "宠物孵化", getWidth(), getHeight());
        GameContext.drawSlot(canvas, EGG_X, SLOT_Y);
        GameContext.drawSlot(canvas, INCUBATOR_X, SLOT_Y);
        if (egg != null) {
            drawItem(canvas, egg, EGG_X + 2, SLOT_Y + 1);
        }
        if (incubator != null) {
            drawItem(canvas, incubator, INCUBATOR_X + 2, SLOT_Y + 1);
        }
        canvas.drawString("宠物蛋", 28, 82, CYAN);
        canvas.drawString("通用宠物孵化器", 130, 82, CYAN);
        canvas.drawString("+", 111, 54, GOLD);
        canvas.drawString("每次孵化消耗1个宠物蛋", 8, 115, WHITE);
        canvas.drawString("和1个通用宠物孵化器", 8, 134, WHITE);
        // The status colour is gold while waiting, green once both slots hold something, and red
        // otherwise.
        canvas.drawString(status, 8, 162, waiting ? GOLD : (materialsReady() ? GREEN : RED));
        super.paintTo(canvas);
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        // A right-click on a slot empties only that slot. Other clicks, and any click while
        // waiting, pass straight to the default handling.
        if (event.getID() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON3
                && !waiting) {
            if (inside(event.getX(), event.getY(), EGG_X, SLOT_Y)) {
                egg = null;
                eggSlot = -1;
                status = "请放入宠物蛋";
                repaint();
            } else if (inside(event.getX(), event.getY(), INCUBATOR_X, SLOT_Y)) {
                incubator = null;
                incubatorSlot = -1;
                status = "请放入通用宠物孵化器";
                repaint();
            }
        }
        super.processMouseEvent(event);
    }

    @Override
    protected void processMouseMotionEvent(java.awt.event.MouseEvent event) {
        // Hover is what getDragData reports for the tooltip, so it must be cleared when the pointer is
        // outside both slots.
        hover = null;
        if (inside(event.getX(), event.getY(), EGG_X, SLOT_Y)) {
            hover = egg;
        } else if (inside(event.getX(), event.getY(), INCUBATOR_X, SLOT_Y)) {
            hover = incubator;
        }
        super.processMouseMotionEvent(event);
    }

    private boolean materialsReady() {
        return egg != null && incubator != null;
    }

    private static boolean inside(int x, int y, int slotX, int slotY) {
        // Slots are 30 by 30 pixels from their top-left corner; for example, the egg slot covers x
        // 36 to 65 and y 36 to 65.
        return x >= slotX && x < slotX + 30 && y >= slotY && y < slotY + 30;
    }

    private static boolean isSpecial(Object item, int groupIndex) {
        return item instanceof Hero && ((Hero) item).subType == groupIndex;
    }

    /**
     * Reads the item's public int field id. Any reflection failure, including a null item, yields
     * -1.
     */
    static int itemId(Object item) {
        try {
            return item.getClass().getField("id").getInt(item);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    static void drawItem(RenderCanvas canvas, Object item, int x, int y) {
        try {
            if (drawItemMethod == null) {
                drawItemMethod = GameContext.class.getMethod("drawItem", new Class[]{
                        RenderCanvas.class, Class.forName("app.equipment.Item"), Integer.TYPE, Integer.TYPE});
            }
            // x and y are boxed because Method.invoke takes an Object array; they are unboxed into
            // the Integer.TYPE parameters.
            drawItemMethod.invoke(null, new Object[]{canvas, item, new Integer(x), new Integer(y)});
        } catch (Throwable ignored) {
        }
    }

    static int inventorySelection(Object slot) {
        try {
            Field field = slot.getClass().getDeclaredField("selectedSlot");
            field.setAccessible(true);
            return field.getInt(slot);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Follows root.getPlayer, then its equipment field, then that object's items array. An
     * out-of-range slot or any failure yields null.
     */
    static Object inventoryItem(Object root, int slot) {
        try {
            Object inventory = PetPanel.call(root, "getPlayer");
            Object receipt = inventory.getClass().getField("equipment").get(inventory);
            Object[] slots = (Object[]) receipt.getClass().getField("items").get(receipt);
            return slot >= 0 && slot < slots.length ? slots[slot] : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Errors are swallowed, so a missing inventory view does not stop the hatch panel from
     * opening.
     */
    static void showInventory(Object base) {
        try {
            Object content = base.getClass().getMethod("getInventory").invoke(base);
            if (content instanceof Component) {
                ((Component) content).setVisible(true);
            }
        } catch (Throwable ignored) {
        }
    }
}
