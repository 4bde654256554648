/*
 * Shows a small movable avatar-upload panel inside the UI container that a root object returns
 * from its getContext method, keeping at most one live panel per root in a weakly keyed cache.
 * toggle and dataChanged both hop onto the AWT event thread. toggleNow creates or reuses the panel
 * and flips its visibility, and each time it shows the panel it asks PlayerProfileClient for
 * profile and frame data; dataChanged repaints any cached panel for a root. The header, close
 * button and upload button come from app.ui.panel classes found by reflection, and the upload
 * button's action returns through actionPerformed to PlayerProfileClient.chooseAndUpload.
 */
package game;

import app.ui.BasePanel;
import app.ui.RenderCanvas;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

public final class PlayerProfilePanel extends BasePanel implements ActionListener {
    public static final String MARKER = "ANYING_AVATAR_UPLOAD_ONLY_PANEL_V2";

    private static final int WIDTH = 360;
    private static final int HEIGHT = 200;
    /**
     * Maps each root to a WeakReference to its panel; weak keys and weak values let both be
     * collected, so a cleared reference is treated like a missing entry.
     */
    private static final Map PANELS = new WeakHashMap();

    private final Object root;
    private final Component uploadButton;
    /**
     * Header-drawing method, looked up on the first paint and reused for every later paint.
     */
    private static Method drawHeader;

    /**
     * Starts hidden at 360 by 200, and toggleNow positions it. Both helper calls throw
     * IllegalStateException if their reflective classes are unavailable, so construction fails
     * instead of yielding a panel without controls.
     */
    private PlayerProfilePanel(Object root) {
        this.root = root;
        setMovable(true);
        setVisible(false);
        setBounds(0, 0, WIDTH, HEIGHT);
        addNativeCloseButton();
        uploadButton = createNativeButton(1, "上传头像", "upload", 98, 132, 92, 24);
        add(uploadButton);
    }

    public static void toggle(final Object root) {
        // Defers to the event dispatch thread so the panel is built and shown with other AWT work,
        // whatever thread the caller is on.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                toggleNow(root);
            }
        });
    }

    private static synchronized void toggleNow(Object root) {
        try {
            // The root exposes its UI container through a method named "getContext".
            Object panelObject = root.getClass().getMethod("getContext").invoke(root);
            // A root whose context is not a Container is ignored without any message.
            if (!(panelObject instanceof Container)) return;
            Container parent = (Container) panelObject;
            WeakReference cached = (WeakReference) PANELS.get(root);
            PlayerProfilePanel panel = cached == null ? null : (PlayerProfilePanel) cached.get();
            // Rebuilds when nothing is cached, the reference was cleared, or the old panel sits
            // under a different container than the root now returns.
            if (panel == null || panel.getParent() != parent) {
                panel = new PlayerProfilePanel(root);
                panel.setLocation(0, 40);
                // Index 0 places the panel first among the parent's children.
                parent.add(panel, 0);
                PANELS.put(root, new WeakReference(panel));
            }
            if (panel.isVisible()) {
                panel.setVisible(false);
            } else {
                panel.reload();
                panel.setVisible(true);
                panel.bringToFront();
                // Every opening requests fresh profile and frame data; closing requests nothing.
                PlayerProfileClient.requestProfile(root);
                PlayerProfileClient.requestFrames(root);
            }
        } catch (Throwable t) {
            // Any failure, including the getContext lookup or the helper constructors throwing, is
            // printed and swallowed, so it never reaches the event thread.
            t.printStackTrace();
        }
    }

    static void dataChanged(final Object root) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                WeakReference cached = (WeakReference) PANELS.get(root);
                PlayerProfilePanel panel = cached == null ? null : (PlayerProfilePanel) cached.get();
                // Roots without a live panel are skipped; a cached panel is repainted whether or
                // not it is visible.
                if (panel != null) panel.reload();
            }
        });
    }

    private void reload() {
        repaint();
    }

    public void actionPerformed(ActionEvent event) {
        if ("upload".equals(event.getActionCommand())) {
            PlayerProfileClient.chooseAndUpload(root);
        }
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        // Background first, then avatar and text, and super.paintTo last so the child buttons draw
        // on top.
        drawNativeHeader(canvas, "上传头像", getWidth(), getHeight());
        canvas.shadeRect(10, 42, 340, 122, 0xb0100d08);
        canvas.drawFrame(10, 42, 340, 122, 0xff684434);

        PlayerProfileClient.drawPanelAvatar(canvas, root, 22, 55);
        canvas.drawString(PlayerProfileClient.status(root), 98, 60, 0xffdce070);
        canvas.drawString("支持JPG/PNG，文件不超过2MB", 98, 80, 0xffffffff);
        canvas.drawString("建议正方形，边长不超过4096", 98, 96, 0xffffffff);
        canvas.drawString("不支持GIF/WebP", 98, 112, 0xffffffff);
        super.paintTo(canvas);
    }

    private void addNativeCloseButton() {
        try {
            // getDeclaredConstructor with setAccessible also reaches a non-public no-argument
            // constructor.
            Constructor constructor = Class.forName("app.ui.panel.CloseButton").getDeclaredConstructor();
            constructor.setAccessible(true);
            Component button = (Component) constructor.newInstance();
            // 360 minus 23 is 337, so the 15-pixel button ends 8 pixels from the right edge.
            button.setBounds(WIDTH - 23, 7, 15, 15);
            add(button);
        } catch (Throwable t) {
            throw new IllegalStateException("无法创建头像面板关闭按钮", t);
        }
    }

    private Component createNativeButton(int kind, String text, String action, int x, int y, int w, int h) {
        try {
            // create is static, so it is invoked with a null receiver, and this panel becomes the
            // button's listener.
            return (Component) Class.forName("app.ui.panel.ActionButton")
                    .getMethod("create", new Class[]{int.class, String.class, String.class, ActionListener.class,
                            int.class, int.class, int.class, int.class})
                    .invoke(null, new Object[]{new Integer(kind), text, action, this,
                            new Integer(x), new Integer(y), new Integer(w), new Integer(24)});
        } catch (Throwable t) {
            throw new IllegalStateException("无法创建上传头像按钮", t);
        }
    }

    private static void drawNativeHeader(RenderCanvas canvas, String title, int width, int height) {
        try {
            if (drawHeader == null) {
                drawHeader = Class.forName("app.ui.panel.GameContext").getMethod(
                        "drawWindow", new Class[]{RenderCanvas.class, String.class, int.class, int.class});
            }
            drawHeader.invoke(null, new Object[]{canvas, title, new Integer(width), new Integer(height)});
        } catch (Throwable t) {
            throw new IllegalStateException("无法绘制上传头像标题", t);
        }
    }
}
