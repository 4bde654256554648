/*
 * Shows a confirmation dialog with confirm, cancel and suppress buttons whose clicks run callbacks
 * supplied by the caller. show finds the owner's container through a reflected getContext call,
 * reuses or creates one panel per owner, and installs the callbacks. A click or hide closes the
 * panel and clears them, and only a click runs one. Buttons and the window frame come from
 * reflected factory and drawing methods.
 */
package game;

import app.ui.BasePanel;
import app.ui.RenderCanvas;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

public final class ForgePrayerWarningPanel extends BasePanel implements ActionListener {
    public static final String MARKER = "ANYING_FORGE_PRAYER_WARNING_NATIVE_PANEL_V1";
    /**
     * Values are WeakReferences, so the map never keeps a panel alive; the host container holds
     * it.
     */
    private static final Map PANELS = new WeakHashMap();
    private static final int WIDTH = 350;
    private static final int HEIGHT = 150;
    private static final int PANEL_X = 329;
    private static final int PANEL_Y = 270;
    private static final int WHITE = 0xffffffff;
    private static final int GOLD = -2301840;

    private Runnable confirm;
    private Runnable cancel;
    private Runnable suppress;

    /**
     * Starts hidden at fixed bounds; nativeButton throws if the button factory fails, so
     * construction fails as a whole and show falls into its catch.
     */
    private ForgePrayerWarningPanel() {
        setMovable(true);
        setVisible(false);
        setBounds(PANEL_X, PANEL_Y, WIDTH, HEIGHT);
        add(nativeButton("确认", "confirm", 26, 58));
        add(nativeButton("取消", "cancel", 96, 58));
        add(nativeButton("本次登录不再提醒", "suppress", 166, 158));
    }

    static synchronized void show(Object owner, Runnable confirm, Runnable cancel, Runnable suppress) {
        try {
            Object parent = owner.getClass().getMethod("getContext").invoke(owner);
            if (!(parent instanceof Container)) {
                return;
            }

            Container host = (Container) parent;
            WeakReference cached = (WeakReference) PANELS.get(owner);
            ForgePrayerWarningPanel panel = cached == null ? null : (ForgePrayerWarningPanel) cached.get();
            // A new panel is built when the reference was cleared or the cached panel is no longer
            // a child of this owner's current context.
            if (panel == null || panel.getParent() != host) {
                panel = new ForgePrayerWarningPanel();
                // Index 0 puts the panel first in the container's child order, which Swing paints
                // above its siblings.
                host.add(panel, 0);
                PANELS.put(owner, new WeakReference(panel));
            }

            // Each show replaces any pending callbacks without running them.
            panel.confirm = confirm;
            panel.cancel = cancel;
            panel.suppress = suppress;
            // The position is reset because the panel is movable and may have been dragged since
            // it was last shown.
            panel.setLocation(PANEL_X, PANEL_Y);
            panel.setVisible(true);
            panel.refresh();
            panel.repaint();
        } catch (Throwable error) {
            error.printStackTrace();
            // If the panel cannot be shown, the cancel callback runs so the caller still gets an
            // answer.
            if (cancel != null) {
                cancel.run();
            }
        }
    }

    /**
     * Closes the owner's panel and clears its callbacks without running any of them.
     */
    static synchronized void hide(Object owner) {
        WeakReference cached = (WeakReference) PANELS.get(owner);
        ForgePrayerWarningPanel panel = cached == null ? null : (ForgePrayerWarningPanel) cached.get();
        if (panel != null) {
            panel.close();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        Runnable action = null;
        if ("confirm".equals(command)) {
            action = confirm;
        } else if ("cancel".equals(command)) {
            action = cancel;
        } else if ("suppress".equals(command)) {
            action = suppress;
        }
        // Unknown commands, or a click after close has cleared the fields, do nothing.
        if (action == null) {
            return;
        }
        // close runs first and clears the fields while the local variable keeps the action, so a
        // callback that calls show again keeps its newly set callbacks.
        close();
        action.run();
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        // The frame is drawn first, then the text, then super paints the child buttons over them.
        drawFrame(canvas);
        canvas.drawString("当前没有放入祈祷宝石。", 20, 52, GOLD);
        canvas.drawString("强化失败时，装备可能降级、归零或销毁。", 20, 76, WHITE);
        canvas.drawString("确定继续强化吗？", 20, 100, GOLD);
        super.paintTo(canvas);
    }

    private Component nativeButton(String text, String command, int x, int y) {
        try {
            Class<?> factory = Class.forName("app.ui.panel.ActionButton");
            Method method = factory.getMethod("create", int.class, String.class, String.class, ActionListener.class,
                    int.class, int.class, int.class, int.class);
            return (Component) method.invoke(null, new Integer(0x01), text, command, this,
                    new Integer(x), new Integer(125), new Integer(y), new Integer(24));
        } catch (Throwable error) {
            throw new IllegalStateException("cannot create prayer warning button", error);
        }
    }

    private void drawFrame(RenderCanvas canvas) {
        try {
            Class<?> decorations = Class.forName("app.ui.panel.GameContext");
            Method method = decorations.getMethod("drawWindow", RenderCanvas.class, String.class, int.class, int.class);
            method.invoke(null, canvas, "强化提醒", new Integer(getWidth()), new Integer(getHeight()));
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    private void close() {
        setVisible(false);
        confirm = null;
        cancel = null;
        suppress = null;
    }
}
