/*
 * Shows a movable auto-hang settings window, one per game root, created hidden on the first toggle
 * and mounted at (0, 100) at the front of the game's context container. toggle posts to the event
 * thread, where toggleOnGameThread either hides a visible panel or reloads settings from AutoHang
 * and shows it. The window holds a skill slot with a clear button, a patrol switch, a run button
 * and a status line. Each action or drop sends its change to the native side and then refreshes
 * the labels, while updateStatus lets the native side push status text and the running flag.
 */
package game;

import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;
import app.ui.BasePanel;
import app.ui.Renderable;
import app.ui.RenderCanvas;
import app.ui.TooltipSource;
import app.ui.Widget;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

public final class AutoHangNativePanel extends BasePanel implements TooltipSource, Renderable, ActionListener {

    public static final String SKILL_DROP_MARKER = "ANYING_AUTO_HANG_SKILL_DROP_PANEL_V1";

    /**
     * Keys are game roots; values are WeakReferences because each panel holds its root strongly,
     * and a panel stored directly would keep its weak key reachable.
     */
    private static final Map PANELS = new WeakHashMap();
    private static final int WIDTH = 230;
    private static final int HEIGHT = 160;
    private static final int PANEL_X = 0;
    private static final int PANEL_Y = 100;
    private static final int SLOT_X = 15;
    private static final int SLOT_Y = 35;
    /**
     * ARGB colours with full alpha: CYAN for the slot heading, GOLD for a skill name and
     * non-running status, MUTED for the empty-slot hint, GREEN for status while running.
     */
    private static final int GOLD = 0xFFDCE070;
    private static final int CYAN = 0xFF1FB8FF;
    private static final int GREEN = 0xFF00FF00;
    private static final int MUTED = 0xFF8A8A8A;

    private final Object gameRoot;
    private final Object skillIcon;
    private ActionButton clearButton;
    private ActionButton patrolButton;
    private ActionButton runButton;
    private Object skill;
    private Object hover;
    private int autoSkillId;
    /**
     * Defaults to on, and reload also treats missing saved patrol data as on.
     */
    private boolean fullMapPatrol = true;
    /**
     * Written by the button handlers and by the task updateStatus posts; read by paintTo.
     */
    private volatile String status = "已停止";
    private volatile boolean running;

    private AutoHangNativePanel(Object gameRoot) {
        this.gameRoot = gameRoot;
        skillIcon = newSkillIcon();
        setMovable(true);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        // Starts hidden; toggleOnGameThread shows it after mounting and positioning it.
        setVisible(false);
        setBounds(0, 0, WIDTH, HEIGHT);
        // Controls come before reload because refreshLabels dereferences each button without a
        // null check.
        addControls();
        reload();
    }

    public static void toggle(Object gameRoot) {
        // A null root is ignored before anything is posted.
        if (gameRoot == null) return;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                toggleOnGameThread(gameRoot);
            }
        });
    }

    private static synchronized void toggleOnGameThread(Object gameRoot) {
        try {
            Object ui = call(gameRoot, "getContext");
            // A context that is not an AWT Container aborts with an exception, reported by the
            // catch below.
            if (!(ui instanceof Container)) throw new IllegalStateException("游戏UI层未就绪");
            Container container = (Container) ui;
            WeakReference cached = (WeakReference) PANELS.get(gameRoot);
            // A cleared reference counts as no panel, so a new one is built.
            AutoHangNativePanel panel = cached == null ? null : (AutoHangNativePanel) cached.get();
            // A cached panel is reused only while still parented by the current context; otherwise
            // a fresh panel is built and mounted.
            if (panel != null && panel.getParent() == container) {
                // An already mounted, visible panel is hidden instead.
                if (panel.isVisible()) {
                    panel.setVisible(false);
                    return;
                }
            } else {
                panel = new AutoHangNativePanel(gameRoot);
                panel.setLocation(PANEL_X, PANEL_Y);
                // Index 0 puts the panel at the front of the container's AWT z-order.
                container.add(panel, 0);
                PANELS.put(gameRoot, new WeakReference(panel));
            }
            // Reached for a new panel or a hidden one: settings are read again on every show, so
            // changes made elsewhere appear.
            panel.reload();
            panel.setVisible(true);
            panel.bringToFront();
            panel.repaint();
        } catch (Throwable t) {
            // The exception's message is appended to the error text, so a message-less exception
            // shows as null.
            AutoHang.nativeMessage(gameRoot, "挂机面板打开失败：" + t.getMessage(), true);
        }
    }

    static synchronized void updateStatus(Object gameRoot, String text, boolean on) {
        WeakReference cached = (WeakReference) PANELS.get(gameRoot);
        final AutoHangNativePanel panel = cached == null ? null : (AutoHangNativePanel) cached.get();
        if (panel == null) return;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Null text becomes an empty status; both values are applied on the event thread.
                panel.status = text == null ? "" : text;
                panel.running = on;
                panel.refreshLabels();
                panel.repaint();
            }
        });
    }

    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }

    private void addControls() {
        addCloseButton();
        // The clear and run buttons both end at x 216 (172 + 44 and 148 + 68), leaving 14 pixels
        // to the 230-wide window's right edge, the same margin as the patrol button's left edge at
        // 14.
        clearButton = addButton("清除", "clear", 172, 39, 44, 19);
        patrolButton = addButton("", "patrol", 14, 82, 120, 19);
        runButton = addButton("", "run", 148, 136, 68, 19);
    }

    /** Uses the game's own close button, falling back to a local one. */
    private void addCloseButton() {
        try {
            Class type = Class.forName("app.ui.panel.CloseButton", true, getClass().getClassLoader());
            Constructor c = type.getDeclaredConstructor();
            c.setAccessible(true);
            Component button = (Component) c.newInstance();
            // The game button sits at (207, 7), so its right edge at 222 is 8 pixels inside the
            // window.
            button.setBounds(207, 7, 15, 15);
            add(button);
        } catch (Throwable t) {
            // Any failure to find or construct the game's button falls back to the nested
            // CloseButton.
            add(new CloseButton());
        }
    }

    private ActionButton addButton(String text, String action, int x, int y, int w, int h) {
        ActionButton button = GoldButtons.create(2, text, action, this, x, y, w, h);
        add(button);
        return button;
    }

    private void reload() {
        int[] settings = AutoHang.nativeLoadSettings();
        // Settings element 0 is the skill id and element 1 the patrol flag: {12} gives id 12 with
        // patrol on, {12, 0} gives patrol off, and an empty array gives id 0.
        autoSkillId = settings.length == 0 ? 0 : settings[0];
        fullMapPatrol = settings.length < 2 || settings[1] != 0;
        // If the saved id does not resolve to a skill, setSkill resets autoSkillId to 0, whereas
        // the inline bar keeps it.
        setSkill(AutoHang.nativeResolveSkill(gameRoot, autoSkillId), false);
        // Running state and status text are pulled from the native side rather than kept from
        // before.
        running = AutoHang.nativeIsRunning(gameRoot);
        status = AutoHang.nativeStatus(gameRoot);
        refreshLabels();
        repaint();
    }

    private void refreshLabels() {
        // The clear button is shown only while a skill is set.
        clearButton.setVisible(skill != null);
        patrolButton.setText(fullMapPatrol ? "全图巡逻：开" : "全图巡逻：关");
        patrolButton.repaint();
        runButton.setText(running ? "停止挂机" : "开始挂机");
        runButton.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if ("clear".equals(command)) {
            // true sends id 0 to the native side.
            setSkill(null, true);
        } else if ("patrol".equals(command)) {
            // The local flag flips first; a native error replaces the status text and is also
            // shown as a game message.
            fullMapPatrol = !fullMapPatrol;
            String err = AutoHang.nativeSetFullMapPatrol(gameRoot, fullMapPatrol);
            if (err != null) {
                status = err;
                AutoHang.nativeMessage(gameRoot, err, true);
            }
        } else if ("run".equals(command)) {
            // Start or stop is chosen from the native running state; the start values are the
            // skill id and 1 or 0 for patrol.
            if (AutoHang.nativeIsRunning(gameRoot)) {
                AutoHang.nativeStop(gameRoot);
                running = false;
                status = "已停止";
            } else {
                String err = AutoHang.nativeStart(gameRoot,
                        new int[] { autoSkillId, fullMapPatrol ? 1 : 0 });
                // nativeStart returns null on success, else an error text that becomes the status
                // while running stays false.
                running = err == null;
                status = err == null ? "挂机中" : err;
            }
        }
        refreshLabels();
        repaint();
    }

    @Override
    public void acceptDrop(TooltipSource source, int x, int y) {
        try {
            Object ui = call(call(gameRoot, "getContext"), "getSkillPanel");
            Object target = source.getDragData();
            // Only skills coming from the game's own skill panel are accepted.
            if (source != ui || !isSkill(target)) {
                source.onDragDiscarded();
                return;
            }
            setSkill(target, true);
            source.onDragAccepted();
        } catch (Throwable t) {
            source.onDragDiscarded();
            // A failed drop also leaves its error text as the panel status.
            status = "技能放入失败";
            AutoHang.nativeMessage(gameRoot, status, true);
        }
        repaint();
    }

    @Override
    public void onDragAccepted() {}

    @Override
    public Object getDragData() {
        return hover;
    }

    @Override
    public void onDragDiscarded() {
        hover = null;
    }

    private void setSkill(Object next, boolean notify) {
        if (isSkill(next)) {
            skill = next;
            autoSkillId = publicInt(skill, "id");
            setSkillIcon(skill);
        } else {
            skill = null;
            autoSkillId = 0;
            setSkillIcon(null);
        }
        // When notify is true the id goes to the native side, and an error text becomes the
        // status.
        if (notify) {
            String err = AutoHang.nativeSetAutoSkill(gameRoot, autoSkillId);
            if (err != null) {
                status = err;
                AutoHang.nativeMessage(gameRoot, err, true);
            }
        }
        // Labels are refreshed on every call so the clear button follows the slot.
        refreshLabels();
    }

    @Override
    public void paintTo(RenderCanvas g) {
        GameContext.drawWindow(g, "挂机设置", getWidth(), getHeight());
        GameContext.drawSlot(g, SLOT_X, SLOT_Y);
        // The icon is inset 3 pixels inside the slot at (15, 35); text starts at x 56, to the
        // right of the slot's edge at 45.
        if (skill != null) drawSkillIcon(g, SLOT_X + 3, SLOT_Y + 3);
        g.drawString("自动释放技能", 56, 44, CYAN);
        // An empty slot shows a muted hint. Otherwise the skill's name is drawn in gold.
        g.drawString(skill == null ? "从技能面板拖入" : publicString(skill, "name"),
                56, 64, skill == null ? MUTED : GOLD);
        // Status sits at y 110, between the patrol button (y 82 to 100) and the run button at y
        // 136.
        g.drawString(status == null ? "" : status, 14, 110, running ? GREEN : GOLD);
        super.paintTo(g);
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        // A right-button press inside the slot clears the skill and notifies the native side, as
        // the clear button does.
        if (event.getID() == MouseEvent.MOUSE_PRESSED
                && event.getButton() == MouseEvent.BUTTON3
                && insideSkillSlot(event.getX(), event.getY())) {
            setSkill(null, true);
            repaint();
        }
        super.processMouseEvent(event);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
        // Outside the slot hover is null, so drags start only from a filled slot.
        hover = insideSkillSlot(event.getX(), event.getY()) ? skill : null;
        super.processMouseMotionEvent(event);
    }

    private static boolean insideSkillSlot(int x, int y) {
        // Half-open test: offsets 15 to 44 on x and 35 to 64 on y are inside.
        return x >= SLOT_X && x < SLOT_X + 30 && y >= SLOT_Y && y < SLOT_Y + 30;
    }

    private Object newSkillIcon() {
        try {
            Class type = Class.forName("app.ui.panel.SlotContent", true, getClass().getClassLoader());
            return type.newInstance();
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean isSkill(Object value) {
        try {
            return Class.forName("app.equipment.Skill", false, getClass().getClassLoader()).isInstance(value);
        } catch (Throwable t) {
            return false;
        }
    }

    private void setSkillIcon(Object value) {
        if (skillIcon == null) return;
        try {
            Class c = Class.forName("app.equipment.Skill", false, getClass().getClassLoader());
            skillIcon.getClass().getMethod("setSkill", c).invoke(skillIcon, value);
        } catch (Throwable ignored) {
        }
    }

    private void drawSkillIcon(RenderCanvas g, int x, int y) {
        if (skillIcon == null) return;
        try {
            skillIcon.getClass().getMethod("paint",
                    RenderCanvas.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE)
                    .invoke(skillIcon, g, new Integer(x), new Integer(y),
                            new Integer(0), new Integer(0));
        } catch (Throwable ignored) {
        }
    }

    private static int publicInt(Object target, String name) {
        try {
            return target.getClass().getField(name).getInt(target);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static String publicString(Object target, String name) {
        try {
            // The cast selects String.valueOf(Object), so a null field value becomes the text
            // null; a missing or non-public field gives an empty string.
            return String.valueOf((Object) target.getClass().getField(name).get(target));
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Local close button, used only when the game's own one cannot be constructed.
     */
    private final class CloseButton extends Widget {
        private boolean hoverState;
        private boolean pressed;

        CloseButton() {
            setBounds(-22, 7, 15, 15);
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        }

        @Override
        protected void processMouseEvent(MouseEvent event) {
            int id = event.getID();
            if (id == MouseEvent.MOUSE_ENTERED) {
                hoverState = true;
                repaint();
            } else if (id == MouseEvent.MOUSE_EXITED) {
                hoverState = false;
                repaint();
            } else if (id == MouseEvent.MOUSE_PRESSED) {
                pressed = true;
                repaint();
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                pressed = false;
                repaint();
                // The panel hides only when the release lands inside the button, so dragging off
                // first cancels the close.
                if (contains(event.getX(), event.getY())) AutoHangNativePanel.this.setVisible(false);
            }
            super.processMouseEvent(event);
        }

        @Override
        public void paintTo(RenderCanvas g) {
            int alpha = pressed ? 270 : hoverState ? 255 : 240;
            g.drawSpriteRegion(GameContext.uiAtlas, 0, 0, alpha, 98, 15, 15);
        }
    }
}
