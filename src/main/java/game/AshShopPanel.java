/*
 * Shows a window where a player buys items or trades one ash item for another, using data sent by
 * the server. The static handle and show methods open or reuse one panel per root object on the
 * AWT event thread and load it with the new product data. Clicks on the grid select a product, and
 * the buy and bulk buttons send the request through AshShopClient. While a request is pending the
 * controls are locked. The lock clears when a new data message arrives through show, or when a
 * four-second watchdog whose request sequence still matches runs out.
 */
package game;

import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TextLabel;
import app.ui.TooltipSource;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Paints its own grid, tooltip and footer text, and acts as the action listener for its buttons
 * and for the bulk-amount prompt.
 */
public final class AshShopPanel extends BasePanel implements TooltipSource, Renderable, ActionListener {
    public static final String MARKER = "ANYING_ASH_EXCHANGE_V1";
    public static final int WIDTH = 232, HEIGHT = 365, GRID_COLUMNS = 8, GRID_ROWS = 10, GRID_GAP = 28;
    public static final int ASH = 1433003101, SMALL = 1433003102, MEDIUM = 1433003103, LARGE = 1433003104;
    private static final int GRID_X = 4, GRID_Y = 31;
    private final Object root;
    private final Component close;
    private final ActionButton buyButton, bulkButton;
    private AshShopClient.Data data;
    /**
     * Both hold -1 when no cell applies. Otherwise they hold an index into data.products.
     */
    private int selected = -1, hovered = -1;
    /**
     * waiting is true from the moment a purchase is accepted for sending until the reply or the
     * timeout arrives. requestSequence is bumped on each change so that a stale watchdog can tell
     * it has been overtaken.
     */
    private boolean waiting;
    private long requestSequence;
    private Object hover;
    private String message = "";

    /**
     * Starts hidden at (0, 40). Mouse events are enabled so the overridden process methods receive
     * clicks and motion even when no listener is registered.
     */
    private AshShopPanel(Object root) {
        this.root = root;
        setMovable(true);
        setBounds(0, 40, WIDTH, HEIGHT);
        setVisible(false);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        close = addClose();
        // The action strings passed here are the commands that actionPerformed matches.
        bulkButton = button("批量购买", "bulk", 94, 316, 80, 19);
        buyButton = button("购买", "buy", 182, 316, 44, 19);
        updateControls();
    }

    private ActionButton button(String label, String action, int x, int y, int width, int height) {
        ActionButton b = GoldButtons.create(2, label, action, this, x, y, width, height);
        add(b);
        return b;
    }

    // The close button class is not accessible from here, so it is built by reflection.
    private Component addClose() {
        try {
            Constructor c = Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor();
            c.setAccessible(true);
            Component comp = (Component) c.newInstance();
            comp.setBounds(209, 7, 15, 15);
            add(comp);
            return comp;
        } catch (Throwable e) { throw new IllegalStateException(e); }
    }

    /**
     * Claims only message id 1997. A read or display failure is printed but the message still
     * counts as handled, so other handlers never see it.
     */
    public static boolean handle(final Object root, int id, Object data) {
        if (id != 1997) return false;
        try { show(root, AshShopClient.read(data)); } catch (Throwable e) { e.printStackTrace(); }
        return true;
    }

    /**
     * All panel state is changed inside invokeLater, so the fields are only touched on the event
     * thread, the same thread as clicks and the watchdog's final step.
     */
    public static void show(final Object root, final AshShopClient.Data data) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    Object split = PetPanel.call(root, "getContext");
                    if (!(split instanceof Container)) return;
                    WeakReference cached = (WeakReference) PANELS.get(root);
                    AshShopPanel panel = cached == null ? null : (AshShopPanel) cached.get();
                    // The cached panel is reused only if it still lives in the current context
                    // container. Otherwise a new one is built and added at index 0, in front of
                    // its siblings.
                    if (panel == null || panel.getParent() != split) {
                        panel = new AshShopPanel(root);
                        ((Container) split).add(panel, 0);
                        PANELS.put(root, new WeakReference(panel));
                    }
                    // A reply to a pending request keeps the player's selection. A plain reopen
                    // clears it. A selection is also cleared when the new product list is too
                    // short for it, for example when selected is 5 and there are only 3 products.
                    boolean wasWaiting = panel.waiting;
                    panel.data = data;
                    panel.waiting = false;
                    // Bumping the sequence here makes any running watchdog for the finished
                    // request do nothing.
                    panel.requestSequence++;
                    if (!wasWaiting || panel.selected >= data.products.length) panel.selected = -1;
                    panel.message = data.message == null ? "" : data.message;
                    panel.setLocation(0, 40);
                    panel.setVisible(true);
                    panel.bringToFront();
                    panel.showInventory(split);
                    panel.updateControls();
                    panel.repaint();
                } catch (Throwable e) { e.printStackTrace(); }
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Ignores every command while a request is pending or before any data has arrived.
        if (waiting || data == null) return;
        String action = e.getActionCommand();
        if ("buy".equals(action)) purchase(1);
        else if ("bulk".equals(action)) beginBulk();
        else if ("yesAshBulk".equals(action)) confirmBulk();
    }

    /**
     * Sends the chosen entry id together with the nonce from the latest data. The boolean returned
     * by AshShopClient.buy decides whether the panel starts waiting.
     */
    private void purchase(int count) {
        if (selected < 0 || selected >= data.products.length) { message = "你还没有选定物品！"; repaint(); return; }
        submit(AshShopClient.buy(root, data.nonce, data.products[selected].entryId, count));
    }

    /**
     * Opens the game's shared text prompt by reflection and passes this panel as its listener, so
     * confirming the prompt comes back as the "yesAshBulk" command.
     */
    private void beginBulk() {
        if (selected < 0 || selected >= data.products.length) { message = "你还没有选定物品！"; repaint(); return; }
        try { Object f = PetPanel.call(root, "getPrompt"); f.getClass().getMethod("open", new Class[]{String.class, String.class, ActionListener.class}).invoke(f, new Object[]{isExchange(data.products[selected]) ? "请输入炼化份数（2～9999）" : "请输入购买数量（2～9999）", "yesAshBulk", this}); }
        catch (Throwable e) { e.printStackTrace(); message = "无法打开数量输入框。"; repaint(); }
    }

    private void confirmBulk() {
        try {
            // Reads the typed text back from the same prompt object through getText.
            int count = parseAmount(String.valueOf(PetPanel.call(PetPanel.call(root, "getPrompt"), "getText")));
            if (count < 0) { message = (selectedExchange() ? "批量炼化份数" : "批量购买数量") + "必须是2～9999的整数。"; repaint(); return; }
            purchase(count);
        } catch (Throwable e) { e.printStackTrace(); message = (selectedExchange() ? "炼化" : "购买") + "数量读取失败。"; repaint(); }
    }

    /**
     * Accepts only whole numbers from 2 to 9999 after trimming. For example, " 12 " gives 12,
     * while "1", "10000", "abc" and null all give -1.
     */
    public static int parseAmount(String value) {
        try { int n = Integer.parseInt(value == null ? "" : value.trim()); return n >= 2 && n <= 9999 ? n : -1; }
        catch (Exception e) { return -1; }
    }

    /**
     * If the request was not sent, waiting stays false and only an error message is shown.
     */
    private void submit(boolean accepted) {
        waiting = accepted;
        message = accepted ? (selectedExchange() ? "正在确认炼化，请稍候……" : "正在确认购买，请稍候……") : "请求未发送，请重新打开商店。";
        // The watchdog keeps this value and acts only if it still matches later.
        final long sequence = ++requestSequence;
        if (accepted) startWatchdog(sequence);
        updateControls(); repaint();
    }

    // Unlocks the panel if no answer for this request arrives within four seconds.
    private void startWatchdog(final long sequence) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try { Thread.sleep(4000L); } catch (InterruptedException e) { return; }
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Does nothing if a reply already came in, because show clears waiting and
                        // bumps the sequence.
                        if (waiting && requestSequence == sequence) {
                            waiting = false;
                            requestSequence++;
                            // Clears the nonce so that later purchases do not reuse the one from
                            // the request that timed out.
                            if (data != null) data.nonce = 0;
                            message = "响应超时，请关闭商店后重新对话核对背包；不会自动重复购买。";
                            updateControls();
                            repaint();
                        }
                    }
                });
            }
        }, "anying-ash-shop-timeout");
        // As a daemon thread, a pending watchdog does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Called after every change to waiting, data or selected. The button labels switch to the
     * exchange wording when the selected product is an ash item.
     */
    private void updateControls() {
        boolean item = data != null && selected >= 0 && selected < data.products.length, ex = item && isExchange(data.products[selected]);
        close.setEnabled(!waiting);
        buyButton.setEnabled(!waiting && item);
        bulkButton.setEnabled(!waiting && item);
        buyButton.setText(ex ? "炼化" : "购买");
        bulkButton.setText(ex ? "批量炼化" : "批量购买");
    }

    @Override
    public void acceptDrop(TooltipSource repeated, int x, int y) { repeated.onDragDiscarded(); }
    @Override
    public void onDragAccepted() { }
    @Override
    public Object getDragData() { return hover; }
    @Override
    public void onDragDiscarded() { hover = null; }

    @Override
    public void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "暗影灰烬商店", WIDTH, HEIGHT);
        // Always draws all 80 slots in an 8 by 10 grid at a 28-pixel pitch. Products fill the
        // slots in order and the rest stay empty.
        for (int i = 0; i < GRID_COLUMNS * GRID_ROWS; i++) {
            int px = GRID_X + i % GRID_COLUMNS * GRID_GAP, py = GRID_Y + i / GRID_COLUMNS * GRID_GAP;
            GameContext.drawSlot(canvas, px, py);
            if (data != null && i < data.products.length) {
                PetHatchPanel.drawItem(canvas, data.products[i].item, px + 2, py + 1);
                if (i == selected) canvas.shadeRect(px + 2, py + 1, 24, 24, 0x8fffffff);
            }
        }
        // A message is drawn in white. Product details and the default hint are drawn in green.
        canvas.drawString(fit(footer(), 216), 8, 344, message.length() > 0 ? 0xffffffff : 0xff00ff00);
        super.paintTo(canvas);
    }

    /**
     * A pending message takes priority over product details until a new grid selection clears it.
     */
    private String footer() {
        if (message.length() > 0) return message;
        if (selected < 0 || data == null || selected >= data.products.length) return "请选择需要购买或炼化的道具";
        AshShopClient.Product p = data.products[selected];
        int gained = PetHatchPanel.itemId(p.item), count = itemAmount(p.item);
        return isExchange(p) ? exchangeFooter(p.currencyId, p.cost, gained, count) : "当前道具所需" + currencyName(p.currencyId) + "数量：" + p.cost;
    }

    /**
     * Builds a line such as "小灰烬×10 → 中灰烬×1" from the source and result ids and their counts.
     */
    public static String exchangeFooter(int source, int sourceCount, int result, int resultCount) {
        return shortAshName(source) + "×" + sourceCount + " → " + shortAshName(result) + "×" + resultCount;
    }

    /**
     * Any id other than SMALL, MEDIUM or LARGE gets the general ash name.
     */
    private static String shortAshName(int type) { return type == SMALL ? "小灰烬" : type == MEDIUM ? "中灰烬" : type == LARGE ? "大灰烬" : "暗影灰烬"; }

    /**
     * A product is an exchange when its item id lies in the range from ASH to LARGE inclusive. A
     * null product maps to id 0 and is never an exchange.
     */
    private static boolean isExchange(AshShopClient.Product product) {
        int id = product == null ? 0 : PetHatchPanel.itemId(product.item);
        return id >= ASH && id <= LARGE;
    }

    private boolean selectedExchange() { return data != null && selected >= 0 && selected < data.products.length && isExchange(data.products[selected]); }

    private static int itemAmount(Object item) {
        // Items without an accessible count field are treated as a single unit.
        try { return item.getClass().getField("count").getInt(item); } catch (Exception e) { return 1; }
    }

    private String currencyName(int currency) {
        // Looks for a balance entry with a matching item id and uses its name. If none matches, or
        // no data has arrived, it falls back to the ash name.
        if (data != null) for (int i = 0; i < data.balances.length; i++) if (PetHatchPanel.itemId(data.balances[i].item) == currency) return RewardClient.name(data.balances[i].item);
        return "暗影灰烬";
    }

    /**
     * Removes one character at a time until the text fits the width. If anything was removed, one
     * more character goes to make room for the ellipsis.
     */
    private static String fit(String value, int width) {
        if (value == null) return "";
        String s = value;
        while (s.length() > 1 && app.ui.TextLabel.measureText(s) > width) s = s.substring(0, s.length() - 1);
        return s.length() < value.length() ? s.substring(0, Math.max(1, s.length() - 1)) + "…" : s;
    }

    private int gridIndexAt(int mouseX, int mouseY) {
        if (mouseX < GRID_X || mouseY < GRID_Y) return -1;
        int c = (mouseX - GRID_X) / GRID_GAP, r = (mouseY - GRID_Y) / GRID_GAP;
        // Each cell only takes hits in its 26 by 26 area, so the 2-pixel gaps return -1. For
        // example, x 35 and y 40 give column 1 and row 0, and both stay inside the area (35 < 58
        // and 40 < 57), so the index is 1.
        if (c < 0 || c >= GRID_COLUMNS || r < 0 || r >= GRID_ROWS || mouseX >= GRID_X + c * GRID_GAP + 26 || mouseY >= GRID_Y + r * GRID_GAP + 26) return -1;
        int i = r * GRID_COLUMNS + c;
        return data != null && i < data.products.length ? i : -1;
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
        // A tooltip is rebuilt only when the hovered index changes, not on every pixel of
        // movement.
        int index = gridIndexAt(event.getX(), event.getY()); hover = index < 0 ? null : data.products[index].item;
        if (index != hovered) { clearTooltip(); hovered = index; if (index >= 0) showTooltip((Item) data.products[index].item, event.getX(), event.getY()); }
        super.processMouseMotionEvent(event);
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        // Leaving the panel clears the hover state and the tooltip so no tooltip is left showing.
        if (event.getID() == MouseEvent.MOUSE_EXITED) { hover = null; hovered = -1; clearTooltip(); }
        // A left click can change the selection only while no request is pending. A click on an
        // empty cell leaves the selection unchanged.
        if (event.getID() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON1 && !waiting) {
            int index = gridIndexAt(event.getX(), event.getY());
            if (index >= 0) { selected = index; message = ""; updateControls(); repaint(); }
        }
        super.processMouseEvent(event);
    }

    /**
     * Fills the game's shared item tooltip, reached by reflection, with the item and flags that
     * are all false or zero, then shows it at the mouse position.
     */
    private void showTooltip(Item item, int mouseX, int mouseY) {
        try {
            Class c = Class.forName("app.ui.panel.ItemTooltip");
            Object tip = c.getMethod("shared").invoke(null);
            c.getMethod("setItem", new Class[]{Item.class, boolean.class, boolean.class, int.class, int.class, boolean.class}).invoke(tip, new Object[]{item, Boolean.FALSE, Boolean.FALSE, new Integer(0), new Integer(0), Boolean.FALSE});
            showTooltip(null, (Paintable) tip, mouseX, mouseY);
        } catch (Throwable e) { e.printStackTrace(); }
    }

    private void clearTooltip() { showTooltip((java.awt.Rectangle) null, (Paintable) null, 0, 0); }

    /**
     * Places the inventory window just to the right of the shop so the two sit side by side.
     */
    private void showInventory(Object split) {
        try { Object inv = PetPanel.call(split, "getInventory"); if (inv instanceof Component) { Component c = (Component) inv; c.setLocation(WIDTH, 40); c.setVisible(true); } }
        catch (Throwable ignored) { }
    }

    /**
     * Weak keys and weak values let both the root and its panel be collected once nothing else
     * holds them.
     */
    private static final Map PANELS = new WeakHashMap();
}
