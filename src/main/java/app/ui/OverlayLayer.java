package app.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

/**
 * The root pane's drag layer. showOverlay starts a drag: the content follows the mouse until the
 * button is released. Released over a drop target (a Renderable), the target gets acceptDrop (and
 * tells the source itself whether it took the item); released anywhere else, the source gets
 * onDragDiscarded.
 */
public final class OverlayLayer extends Widget implements AWTEventListener {

    private final RootPane root;
    private Paintable content;
    private TooltipSource source;
    private int dragX;
    private int dragY;

    public OverlayLayer(RootPane root) {
        this.root = root;
    }

    public final void showOverlay(Paintable content, TooltipSource source, int x, int y) {
        this.content = content;
        this.source = source;
        this.dragX = x;
        this.dragY = y;
        // A toolkit-wide listener makes the item follow the mouse over every component. drop
        // removes it.
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        this.repaint();
    }

    public final void paintTo(RenderCanvas canvas) {
        super.paintTo(canvas);
        Paintable shown = this.content;
        if (shown != null) {
            // Centred on the pointer: a 32x32 item at (100,80) is drawn from (84,64).
            shown.paint(canvas, this.dragX - shown.getWidth() / 2, this.dragY - shown.getHeight() / 2, shown.getWidth(), shown.getHeight());
        }
    }

    /** Mouse events of any component, moved into the root pane's coordinates. */
    public final void eventDispatched(AWTEvent event) {
        MouseEvent mouse = (MouseEvent) event;
        int x = mouse.getX();
        int y = mouse.getY();
        Component component = mouse.getComponent();
        // Sums the offsets up to the root pane. Events from components outside it end at null and
        // are ignored.
        while (component != null && component != this.root) {
            x += component.getX();
            y += component.getY();
            component = component.getParent();
        }
        if (component == null) {
            return;
        }
        // Repainting before and after the move redraws both the old area and the new one.
        this.repaint();
        this.dragX = x;
        this.dragY = y;
        this.repaint();
        if (mouse.getID() == MouseEvent.MOUSE_RELEASED) {
            this.drop(x, y);
        }
    }

    private void drop(int x, int y) {
        // Removed first, so no further events arrive while the drop is handled.
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        TooltipSource dragged = this.source;
        // Cleared before the target is called, so the item is no longer drawn whichever way the
        // drop goes.
        this.content = null;
        this.source = null;
        this.repaint();
        Component target = this.root;
        int localX = x;
        int localY = y;
        Component deeper;
        // Descends to the deepest visible component under the point. This layer is skipped because
        // it covers the whole pane.
        while (target instanceof Container && (deeper = childAt((Container) target, localX, localY)) != null) {
            localX -= deeper.getX();
            localY -= deeper.getY();
            target = deeper;
        }
        // Walks back up to the nearest Renderable. If there is none up to the top, the drag is
        // discarded.
        for (; target != null; target = target.getParent()) {
            localX += target.getX();
            localY += target.getY();
            if (target instanceof Renderable) {
                ((Renderable) target).acceptDrop(dragged, localX, localY);
                return;
            }
        }
        dragged.onDragDiscarded();
    }

    /** The frontmost visible child under the point, leaving out this layer. */
    private Component childAt(Container parent, int x, int y) {
        int count = parent.getComponentCount();
        for (int index = 0; index < count; ++index) {
            Component child = parent.getComponent(index);
            // Child index 0 is the frontmost in AWT, so the first hit is the one on top.
            if (child != this && child.isVisible() && child.contains(x - child.getX(), y - child.getY())) {
                return child;
            }
        }
        return null;
    }
}
