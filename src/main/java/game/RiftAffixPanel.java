/*
 * Draws a row of affix icons for one root and, while the pointer is over an icon, a tooltip box
 * with that affix's name and description. update moves the work onto the AWT event thread. There
 * updateNow finds the root's container through reflection, creates or reuses a weakly cached panel
 * for that root, resets hover and resizes it, and shows it only when the root has affixes.
 * Painting and mouse handling read the list from RiftAffixClient again each time, so the panel
 * holds no copy of the data. While hovering, the bounds grow to cover the tooltip and shrink back
 * to the icon strip otherwise.
 */
package game;

import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.Widget;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.List;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class RiftAffixPanel extends Widget {
    public static final String MARKER = "ANYING_SHADOW_RIFT_AFFIX_HOVER_PANEL_V1";
    public static final String FOUR_ICON_MARKER = "ANYING_SHADOW_RIFT_FOUR_AFFIX_STRIP_V2";
    public static final String BELOW_PROGRESS_MARKER = "ANYING_SHADOW_RIFT_AFFIX_BELOW_PROGRESS_V3";
    public static final String CLEAR_TIME_MARKER = "ANYING_SHADOW_RIFT_AFFIX_CLEAR_TIME_MARKER_V4";
    public static final int PANEL_X = 0;
    public static final int PANEL_Y = 262;
    public static final int ICON_SIZE = 20;
    public static final int CELL_SIZE = ICON_SIZE + 4;
    public static final int TOOLTIP_WIDTH = 190;
    public static final int TOOLTIP_HEIGHT = 40;
    /**
     * Values are weak references because each panel holds its root strongly; a strong value would
     * keep its own weak key reachable.
     */
    private static final Map PANELS = new WeakHashMap();
    private final Object root;
    /**
     * Index in the affix list under the pointer, or -1 for none.
     */
    private int hovered = -1;

    private RiftAffixPanel(Object root) {
        this.root = root;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        setVisible(false);
    }

    static void update(final Object root) {
        if (root == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                updateNow(root);
            }
        });
    }

    private static synchronized void updateNow(Object root) {
        try {
            // Gets the parent container through the root's method named "getContext". A non-Container
            // result leaves the panel untouched.
            Object parentValue = root.getClass().getMethod("getContext").invoke(root);
            if (!(parentValue instanceof Container)) {
                return;
            }
            Container parent = (Container) parentValue;
            WeakReference cached = (WeakReference) PANELS.get(root);
            RiftAffixPanel panel = cached == null ? null : (RiftAffixPanel) cached.get();
            // A new panel is built when none is cached, the cached one was collected, or it sits
            // in a different container. Index 0 puts it first in the new parent's child order.
            if (panel == null || panel.getParent() != parent) {
                panel = new RiftAffixPanel(root);
                panel.setLocation(PANEL_X, PANEL_Y);
                parent.add(panel, 0);
                PANELS.put(root, new WeakReference(panel));
            }
            panel.hovered = -1;
            panel.reloadBounds();
            // Visibility follows the current list, so the empty list left by clearActive hides the
            // panel.
            panel.setVisible(!RiftAffixClient.affixes(root).isEmpty());
            panel.repaint();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
        List affixes = RiftAffixClient.affixes(root);
        int index = 0;
        for (; index < affixes.size(); index++) {
            // Cells are 24 pixels apart, each a 22-pixel box with the 20-pixel icon inset by 1.
            // For example, index 2 is boxed at x 48 and drawn at x 49.
            int x = index * CELL_SIZE;
            PetPanel.nativeBox(canvas, x, 0, ICON_SIZE + 2, ICON_SIZE + 2, 0);
            Sprite icon = RiftAffixClient.icon(
                    ((RiftAffixClient.Affix) affixes.get(index)).icon);
            if (icon != null) {
                canvas.drawSpriteAt(icon, x + 1, 1);
            }
        }
        // The range check keeps a stale hover index from reading past a shorter list.
        if (hovered >= 0 && hovered < affixes.size()) {
            RiftAffixClient.Affix affix = (RiftAffixClient.Affix) affixes.get(hovered);
            PetPanel.nativeBox(canvas, 0, ICON_SIZE + 6, tooltipWidth(affix.name,
                    affix.description), TOOLTIP_HEIGHT, 0x70554D40);
            canvas.drawString(affix.name, 6, ICON_SIZE + 10, 0xFFDCE070);
            canvas.drawString(affix.description, 6, ICON_SIZE + 27, 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }

    protected void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_EXITED) {
            hovered = -1;
            reloadBounds();
            repaint();
        }
        super.processMouseEvent(event);
    }

    protected void processMouseMotionEvent(MouseEvent event) {
        // Only the top 24-pixel strip picks a cell from x; below it, over the tooltip, the current
        // hover is kept. For example, x 50 gives cell 2, which becomes -1 when only two affixes
        // exist.
        int candidate = event.getY() < CELL_SIZE ? event.getX() / CELL_SIZE : hovered;
        int affixCount = RiftAffixClient.affixes(root).size();
        if (candidate < 0 || candidate >= affixCount) {
            candidate = -1;
        }
        if (candidate != hovered) {
            hovered = candidate;
            reloadBounds();
            repaint();
        }
        super.processMouseMotionEvent(event);
    }

    private void reloadBounds() {
        int affixCount = RiftAffixClient.affixes(root).size();
        // The width is at least 1 so an empty list still gives valid bounds. With a tooltip open,
        // it switches to the tooltip width, which is never below 190.
        int width = Math.max(1, affixCount * CELL_SIZE);
        if (hovered >= 0 && hovered < affixCount) {
            RiftAffixClient.Affix affix = (RiftAffixClient.Affix) RiftAffixClient
                    .affixes(root).get(hovered);
            width = tooltipWidth(affix.name, affix.description);
        }
        // The height is 24 for the strip alone, or 66 with the tooltip (20 + 6 + 40).
        setBounds(PANEL_X, PANEL_Y, width,
                ICON_SIZE + (hovered >= 0 ? 6 + TOOLTIP_HEIGHT : 4));
    }

    public static int tooltipWidthForTest(String name, String description) {
        return tooltipWidth(name, description);
    }

    /**
     * Takes the wider of the two measured strings plus 12 pixels of padding, with a floor of 190;
     * null measures as empty text. A 200-pixel description gives 212.
     */
    private static int tooltipWidth(String name, String description) {
        int contentWidth = Math.max(TextLabel.measureText(name == null ? "" : name),
                TextLabel.measureText(description == null ? "" : description));
        return Math.max(TOOLTIP_WIDTH, contentWidth + 12);
    }
}
