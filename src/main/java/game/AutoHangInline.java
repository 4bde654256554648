/*
 * Shows a compact auto-hang bar, a 30-pixel skill slot plus a run button, mounted into a game
 * container and kept one per game root in a weak-keyed static map. Static entry points find a bar
 * by its game root's identity and post their work to the AWT event queue. The slot takes skills
 * dragged from the game's skill panel, clears on right-click and offers the hovered skill as drag
 * data; each user change is sent to AutoHang through nativeSetAutoSkill. The button text follows
 * nativeIsRunning, checked again on every paint, and the skill and icon classes are reached by
 * reflection.
 */
package game;

import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;
import app.ui.Renderable;
import app.ui.RenderCanvas;
import app.ui.TooltipSource;
import app.ui.Widget;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class AutoHangInline extends Widget implements TooltipSource, Renderable, ActionListener {

    public static final String MARKER = "ANYING_INLINE_AUTO_HANG_BAR_V1";
    public static final String RIGHT_SIDE_MARKER = "ANYING_INLINE_AUTO_HANG_RIGHT_V2";
    public static final String SPACING_MARKER = "ANYING_INLINE_AUTO_HANG_SPACING_V3";
    public static final String SYSTEM_ALIGN_MARKER = "ANYING_INLINE_AUTO_HANG_SYSTEM_ALIGN_V4";
    public static final String RELEASED_BUTTON_MARKER = "ANYING_INLINE_AUTO_HANG_RELEASED_BUTTON_V5";
    public static final String ACCURATE_STATUS_MARKER = "ANYING_INLINE_AUTO_HANG_ACCURATE_STATUS_V6";

    /**
     * Layout in pixels: the bar is 102 by 30 at (527, 7) in its parent. The slot covers x 0 to 29,
     * since insideSlot uses a width of 30. The button starts at 34 with width 68, so 34 + 68 = 102
     * ends exactly at the bar's right edge.
     */
    public static final int PANEL_X = 527;
    public static final int PANEL_Y = 7;
    public static final int PANEL_WIDTH = 102;
    public static final int PANEL_HEIGHT = 30;
    public static final int SLOT_X = 0;
    public static final int SLOT_Y = 0;
    public static final int BUTTON_X = 34;
    public static final int BUTTON_Y = 0;
    public static final int BUTTON_WIDTH = 68;

    /** One bar per game root, keyed by the container it is mounted in. */
    private static final Map BARS = new WeakHashMap();

    /**
     * Fixed at construction and used as the lookup key by install and findByRoot.
     */
    private final Object gameRoot;
    /**
     * A SlotContent instance created reflectively, or null when that fails; while null, setting
     * and drawing the icon are skipped.
     */
    private final Object skillIcon;
    private Object skill;
    /**
     * The skill under the pointer while it is over the slot, otherwise null; getDragData returns
     * it.
     */
    private Object hover;
    /**
     * Id handed to the native side; it can stay non-zero while skill is null, when a saved id has
     * not been resolved yet.
     */
    private int autoSkillId;
    /**
     * Last state applied to the button, compared with the live native state in paintTo.
     */
    private boolean running;
    private ActionButton runButton;

    private AutoHangInline(Object gameRoot) {
        this.gameRoot = gameRoot;
        this.skillIcon = newSkillIcon();
        setBounds(PANEL_X, PANEL_Y, PANEL_WIDTH, PANEL_HEIGHT);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        // runButton is assigned inside this call, before reload runs, so applyButtonState finds a
        // button to update.
        add(runButton = GoldButtons.create(1, "开始挂机", "run",
                this, BUTTON_X, BUTTON_Y, BUTTON_WIDTH, 30));
        // Loads the saved skill and sets the initial button text from the live running state.
        reload();
    }

    /** Mounts the bar into the given container, replacing any bar of the same game root. */
    public static synchronized void install(Object container) {
        // Anything that is not an AWT Container is ignored without a trace.
        if (!(container instanceof Container)) return;
        try {
            // The value of field root, found anywhere up the class chain, keys the bar's game root.
            // Roots are always compared by identity.
            Object root = field(container, "root");
            // Bars of the same root mounted in another container, or detached, are unmounted and
            // dropped from the map; removing through the iterator keeps the loop valid while the
            // map shrinks.
            Iterator it = BARS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                AutoHangInline bar = (AutoHangInline) e.getValue();
                if (bar == null || bar.gameRoot != root) continue;
                // If this root's bar is already keyed by and mounted in this very container,
                // installing again changes nothing.
                if (e.getKey() == container && bar.getParent() == container) return;
                Container parent = bar.getParent();
                if (parent != null) {
                    parent.remove(bar);
                    parent.repaint();
                }
                it.remove();
            }
            // Index 0 puts the bar at the front of the container's AWT z-order, above its existing
            // children.
            AutoHangInline bar = new AutoHangInline(root);
            ((Container) container).add(bar, 0);
            BARS.put(container, bar);
            bar.repaint();
        } catch (Throwable t) {
            // Failures, such as a container without a root field, are only printed, and no bar is
            // mounted.
            t.printStackTrace();
        }
    }

    public static void toggle(Object root) {
        final AutoHangInline bar = findByRoot(root);
        if (bar == null) return;
        // The toggle is posted to the event thread, the same thread that delivers button clicks,
        // so both paths change the bar from one thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                bar.toggleRunning();
            }
        });
    }

    /** The hero's skills (527) arrived: the saved auto skill is looked up again. */
    public static void reload(Object root) {
        final AutoHangInline bar = findByRoot(root);
        if (bar == null) return;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                bar.reload();
                bar.repaint();
            }
        });
    }

    static synchronized void updateStatus(Object root, String s, boolean run) {
        final AutoHangInline bar = findByRoot(root);
        if (bar == null) return;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                bar.refreshButton();
                bar.repaint();
            }
        });
    }

    /**
     * Linear scan under the class lock; returns the first bar whose root is the same object, or
     * null.
     */
    private static synchronized AutoHangInline findByRoot(Object root) {
        for (Iterator it = BARS.values().iterator(); it.hasNext(); ) {
            AutoHangInline bar = (AutoHangInline) it.next();
            if (bar != null && bar.gameRoot == root) return bar;
        }
        return null;
    }

    private void reload() {
        // Element 0 of the saved settings is the skill id; an empty array gives 0.
        int[] s = AutoHang.nativeLoadSettings();
        int saved = s.length == 0 ? 0 : s[0];
        // false keeps the saved id from being written back to the native side while merely
        // loading.
        setSkill(AutoHang.nativeResolveSkill(gameRoot, saved), false);
        // A saved skill the hero does not have (yet: the skills, 527, may come after the bar)
        // keeps its id; reload(root) looks it up again when they arrive.
        if (skill == null) autoSkillId = saved;
        refreshButton();
    }

    private void toggleRunning() {
        // Start or stop is chosen from the native running state, not from the cached running flag.
        if (AutoHang.nativeIsRunning(gameRoot))
            AutoHang.nativeStop(gameRoot);
        else
            AutoHang.nativeStart(gameRoot, new int[] { autoSkillId, 0 });
        // The result of nativeStart is not read; the button is refreshed from the live state
        // instead.
        refreshButton();
        repaint();
    }

    private void refreshButton() {
        applyButtonState(AutoHang.nativeIsRunning(gameRoot));
    }

    private void applyButtonState(boolean nextRunning) {
        if (runButton == null) return;
        running = nextRunning;
        runButton.setText(running ? "停止挂机" : "开始挂机");
        // The highlight is cleared on every state change, even when the text stays the same.
        runButton.setHighlighted(false);
        runButton.repaint();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the run command toggles; a null event or any other command is ignored.
        if (e != null && "run".equals(e.getActionCommand())) toggleRunning();
    }

    @Override
    public void acceptDrop(TooltipSource source, int x, int y) {
        try {
            // A drop is accepted only when the source is the very skill panel of the game root.
            Object ui = call(call(gameRoot, "getContext"), "getSkillPanel");
            Object target = source.getDragData();
            // Only skills coming from the game's own skill panel are accepted.
            if (source != ui || !isSkill(target)) {
                source.onDragDiscarded();
                return;
            }
            // true makes setSkill push the new id to the native side.
            setSkill(target, true);
            source.onDragAccepted();
        } catch (Throwable t) {
            source.onDragDiscarded();
            // Any failure, including a missing getContext or getSkillPanel method, discards the
            // drag and shows a flagged message.
            AutoHang.nativeMessage(gameRoot, "技能放入失败", true);
        }
        // The rejected branch returns early and skips this repaint.
        repaint();
    }

    @Override
    public void onDragAccepted() {}

    @Override
    public Object getDragData() {
        // Non-null only while the pointer is over a filled slot, so a drag can start only from the
        // slot.
        return hover;
    }

    @Override
    public void onDragDiscarded() {
        // After a rejected drag nothing is offered until the pointer moves over the slot again.
        hover = null;
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        // Each paint resyncs the button when the native side starts or stops without a call to
        // updateStatus.
        boolean live = AutoHang.nativeIsRunning(gameRoot);
        if (running != live) applyButtonState(live);
        GameContext.drawSlot(canvas, SLOT_X, SLOT_Y);
        // The icon is inset 3 pixels inside the 30-pixel slot frame.
        if (skill != null) drawSkillIcon(canvas, 3, 3);
        super.paintTo(canvas);
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        // A right-button press inside the slot clears the skill and tells the native side; the
        // event is still passed on to the superclass handler.
        if (event.getID() == MouseEvent.MOUSE_PRESSED
                && event.getButton() == MouseEvent.BUTTON3
                && insideSlot(event.getX(), event.getY())) {
            setSkill(null, true);
            repaint();
        }
        super.processMouseEvent(event);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent event) {
        // Recomputed on every motion event; outside the slot it becomes null.
        hover = insideSlot(event.getX(), event.getY()) ? skill : null;
        super.processMouseMotionEvent(event);
    }

    private void setSkill(Object next, boolean syncNative) {
        // Anything that is not a Skill instance, null included, resets to no skill and id 0.
        if (isSkill(next)) {
            skill = next;
            // A missing or unreadable id field gives id 0.
            autoSkillId = publicInt(skill, "id");
            setSkillIcon(skill);
        } else {
            skill = null;
            autoSkillId = 0;
            setSkillIcon(null);
        }
        if (syncNative) {
            // A non-null return is an error text, shown as a flagged game message; the local skill
            // stays changed either way.
            String err = AutoHang.nativeSetAutoSkill(gameRoot, autoSkillId);
            if (err != null) AutoHang.nativeMessage(gameRoot, err, true);
        }
    }

    private static boolean insideSlot(int x, int y) {
        // Half-open bounds: x and y from 0 to 29 are inside, 30 is not.
        return x >= SLOT_X && x < SLOT_X + 30
                && y >= SLOT_Y && y < SLOT_Y + 30;
    }

    private Object newSkillIcon() {
        try {
            // true runs the class's static initialisation before an instance is made with its
            // no-argument constructor.
            Class type = Class.forName("app.ui.panel.SlotContent", true, getClass().getClassLoader());
            return type.newInstance();
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean isSkill(Object value) {
        try {
            // false loads the class without initialising it; null, non-Skill values and a missing
            // class all give false.
            return Class.forName("app.equipment.Skill", false, getClass().getClassLoader()).isInstance(value);
        } catch (Throwable t) {
            return false;
        }
    }

    private void setSkillIcon(Object value) {
        if (skillIcon == null) return;
        try {
            Class c = Class.forName("app.equipment.Skill", false, getClass().getClassLoader());
            // Any reflective failure leaves the icon unchanged, silently.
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

    private static Object call(Object target, String name) throws Exception {
        // Only public no-argument methods are found; a null target throws, which every caller here
        // catches.
        return target.getClass().getMethod(name).invoke(target);
    }

    /** Reads a field by name, searching the class hierarchy upwards. */
    private static Object field(Object target, String name) throws Exception {
        Class type = target.getClass();
        while (type != null) {
            try {
                Field f = type.getDeclaredField(name);
                // setAccessible lets private fields be read; the nearest class declaring the name
                // wins, so a subclass field hides a superclass field of the same name.
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static int publicInt(Object target, String name) {
        try {
            // getField finds public fields, inherited ones included; any failure gives 0.
            return target.getClass().getField(name).getInt(target);
        } catch (Throwable t) {
            return 0;
        }
    }
}
