/*
 * Paints the game enlarged by a render scale and maps mouse input back to unscaled logical
 * coordinates. The constructor pushes a custom event queue. `paint` scales the Graphics,
 * `getWidth`/`getHeight` report logical size, and `repaint` turns a logical dirty rectangle into a
 * physical clip and paints at once. The queue takes mouse events aimed at the applet or its
 * descendants, divides their position by the scale, picks the deepest accepting component itself
 * and re-creates the event for it. It also sends enter/exit events on hover changes, swallows the
 * release and click that follow a left press on a popup menu, and turns map-view left releases
 * into click-to-move through reflection. The queue's hover, press and popup state lives on the
 * event dispatch thread.
 */
package game;

import app.sprite.SceneContext;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

/**
 * Game applet that paints at a render scale and maps mouse events back into
 * unscaled logical coordinates.
 */
public class ScaledGameApplet extends GameApplet {
    public static final String ANYING_GROUND_CLICK_EFFECT_SCALED_ROUTE =
            "ANYING_GROUND_CLICK_EFFECT_SCALED_ROUTE";
    public static final String ANYING_FRACTIONAL_WINDOW_SCALE_V1 =
            "ANYING_FRACTIONAL_WINDOW_SCALE_V1";
    public static final String ANYING_AUTO_HANG_SCALED_GROUND_OVERRIDE_V2 =
            "ANYING_AUTO_HANG_SCALED_GROUND_OVERRIDE_V2";
    public static final String ANYING_POPUP_CLICK_THROUGH_GUARD_V1 =
            "ANYING_POPUP_CLICK_THROUGH_GUARD_V1";

    /**
     * Volatile because both the event queue and painting read it.
     */
    private volatile double scale;

    public ScaledGameApplet() {
        this(1.0D);
    }

    public ScaledGameApplet(double initialScale) {
        setRenderScale(initialScale);
        // From here on every system event passes through `ScalingEventQueue.dispatchEvent`. Each
        // applet constructed pushes one more queue.
        Toolkit.getDefaultToolkit().getSystemEventQueue()
                .push(new ScalingEventQueue(this));
    }

    /**
     * Sets the render multiplier; values below one are clamped to one.
     */
    public void setRenderScale(double newScale) {
        scale = newScale < 1.0D ? 1.0D : newScale;
    }

    public double getRenderScale() {
        return scale;
    }

    /**
     * Whether the class name belongs to one of the transient popup menus.
     */
    public static boolean isTransientPopupMenuClass(String className) {
        return "app.ui.PopupMenu".equals(className) || "app.ui.MenuLayer".equals(className);
    }

    /**
     * Whether a left-button release or click that follows a popup press
     * should be swallowed.
     */
    public static boolean shouldSuppressPopupFollowup(boolean popupLeftRelease,
            int mouseId, int button) {
        // True only for a left-button release or click while a popup press is pending; other
        // buttons and event kinds pass through.
        return popupLeftRelease && button == MouseEvent.BUTTON1
                && (mouseId == MouseEvent.MOUSE_RELEASED
                        || mouseId == MouseEvent.MOUSE_CLICKED);
    }

    /**
     * `super.getWidth()` gives the real pixel size; the overridden `getWidth` returns the logical
     * size instead.
     */
    private int physicalWidth() {
        return super.getWidth();
    }

    private int physicalHeight() {
        return super.getHeight();
    }

    @Override
    public int getWidth() {
        // Example: a physical width of 1280 at scale 1.6 reports 800 logical pixels.
        return (int) Math.round(super.getWidth() / scale);
    }

    @Override
    public int getHeight() {
        return (int) Math.round(super.getHeight() / scale);
    }

    @Override
    public Dimension getSize() {
        return new Dimension(getWidth(), getHeight());
    }

    @Override
    public void paint(Graphics graphics) {
        // Scaling a copy keeps the transform out of the caller's Graphics, and disposing in
        // `finally` frees the copy even if painting throws.
        Graphics2D scaled = (Graphics2D) graphics.create();
        try {
            scaled.scale(scale, scale);
            super.paint(scaled);
        } finally {
            scaled.dispose();
        }
    }

    @Override
    public void update(Graphics graphics) {
        // Goes straight to `paint`, so all painting takes the scaled path.
        paint(graphics);
    }

    @Override
    public void repaint(long time, int x, int y, int width, int height) {
        // Paints synchronously rather than scheduling a repaint, and does nothing when no Graphics
        // is available. Floor on the start and ceil on the end include partly covered pixels.
        // Example: x 10, width 5 at scale 1.5 gives left 15, right ceil(22.5) = 23, clip width 8.
        Graphics graphics = super.getGraphics();
        if (graphics == null) {
            return;
        }
        try {
            int left = (int) Math.floor(x * scale);
            int top = (int) Math.floor(y * scale);
            int right = (int) Math.ceil((x + width) * scale);
            int bottom = (int) Math.ceil((y + height) * scale);
            graphics.setClip(left, top, right - left, bottom - top);
            paint(graphics);
        } finally {
            graphics.dispose();
        }
    }

    private static final class ScalingEventQueue extends EventQueue {
        private final ScaledGameApplet applet;
        private final java.lang.reflect.Field eventMaskField;
        /**
         * Set by a left press on a popup menu and cleared when its release is swallowed.
         * `popupClickUntil` then holds the event time up to which one following left click is
         * dropped.
         */
        private boolean popupPressActive;
        private long popupClickUntil;
        /** The widget under the pointer, which gets the entered and exited events as it changes. */
        private Component hovered;
        /** The widget the last press went to: a release over the map view moves only if it was. */
        private Component pressedOn;

        ScalingEventQueue(ScaledGameApplet applet) {
            this.applet = applet;
            java.lang.reflect.Field field = null;
            try {
                field = Component.class.getDeclaredField("eventMask");
                field.setAccessible(true);
            } catch (Exception e) {
                // Without the field only the listener checks are used.
            }
            eventMaskField = field;
        }

        @Override
        protected void dispatchEvent(AWTEvent event) {
            // Only mouse events whose source is a Component are rerouted; all other events fall
            // through to the last line unchanged.
            if (event instanceof MouseEvent
                    && event.getSource() instanceof Component) {
                MouseEvent mouse = (MouseEvent) event;
                Component source = (Component) mouse.getSource();
                // Events for windows outside this applet are dispatched as they are.
                if (source != applet
                        && !SwingUtilities.isDescendingFrom(source, applet)) {
                    super.dispatchEvent(event);
                    return;
                }

                java.awt.Point fixed =
                        SwingUtilities.convertPoint(source, mouse.getPoint(), applet);
                // Points outside the physical area are left unscaled, since they map to no logical
                // position inside the applet.
                if (fixed.x < 0 || fixed.y < 0
                        || fixed.x >= applet.physicalWidth()
                        || fixed.y >= applet.physicalHeight()) {
                    super.dispatchEvent(event);
                    return;
                }
                double mapping = applet.scale;
                // Floor division gives the logical pixel. Example: physical x 301 at scale 1.5
                // gives logical 200.
                int logicalX = (int) Math.floor(fixed.x / mapping);
                int logicalY = (int) Math.floor(fixed.y / mapping);

                long mask = eventMaskFor(mouse);
                Component target = findMouseTarget(
                        applet, logicalX, logicalY, mask);
                // If no component accepts this kind of event, the applet itself receives it.
                if (target == null) {
                    target = applet;
                }

                int mouseId = mouse.getID();
                // Every press records its target for click-to-move, decides whether it opened a
                // popup follow-up, and cancels any leftover click window.
                if (mouseId == MouseEvent.MOUSE_PRESSED) {
                    pressedOn = target;
                    popupPressActive =
                            mouse.getButton() == MouseEvent.BUTTON1
                                    && isTransientPopupMenuTarget(target);
                    popupClickUntil = 0L;
                } else if (shouldSuppressPopupFollowup(popupPressActive,
                        mouseId, mouse.getButton())) {
                    // Swallow the popup's release, and the click that follows
                    // within 250 ms.
                    if (mouseId == MouseEvent.MOUSE_RELEASED) {
                        popupPressActive = false;
                        popupClickUntil = mouse.getWhen() + 250L;
                    }
                    return;
                } else if (mouseId == MouseEvent.MOUSE_CLICKED
                        && mouse.getButton() == MouseEvent.BUTTON1
                        && mouse.getWhen() <= popupClickUntil) {
                    popupClickUntil = 0L;
                    return;
                }

                // Child components are laid out in logical units, so the logical point is
                // converted into the target's own coordinates.
                java.awt.Point dispatch =
                        SwingUtilities.convertPoint(applet, logicalX, logicalY, target);
                MouseEvent scaled;
                if (mouse instanceof MouseWheelEvent) {
                    MouseWheelEvent wheel = (MouseWheelEvent) mouse;
                    // The rebuilt event names the target as its source. Passing it to the
                    // superclass dispatches it directly without routing it through this method
                    // again.
                    scaled = new MouseWheelEvent(target, wheel.getID(),
                            wheel.getWhen(), wheel.getModifiers(),
                            dispatch.x, dispatch.y, wheel.getClickCount(),
                            wheel.isPopupTrigger(), wheel.getScrollType(),
                            wheel.getScrollAmount(), wheel.getWheelRotation());
                } else {
                    scaled = new MouseEvent(target, mouse.getID(),
                            mouse.getWhen(), mouse.getModifiers(),
                            dispatch.x, dispatch.y, mouse.getClickCount(),
                            mouse.isPopupTrigger(), mouse.getButton());
                }
                super.dispatchEvent(scaled);
                if (mouseId == MouseEvent.MOUSE_MOVED || mouseId == MouseEvent.MOUSE_DRAGGED) {
                    // Events go straight to their target, so AWT sends no entered or exited
                    // events between the widgets: they are sent here as the pointer moves.
                    Component under = findMouseTarget(applet, logicalX, logicalY, AWTEvent.MOUSE_EVENT_MASK);
                    if (under != hovered) {
                        hover(hovered, MouseEvent.MOUSE_EXITED, mouse, logicalX, logicalY);
                        hover(under, MouseEvent.MOUSE_ENTERED, mouse, logicalX, logicalY);
                        hovered = under;
                    }
                }
                enableClickToMove(scaled, target, dispatch);
                return;
            }
            super.dispatchEvent(event);
        }

        /**
         * On a left release over the map view (not its minimap) that was pressed there too, as a
         * drag from a window dropped on the map is not a ground click, reports the ground click to
         * auto-hang and, when it asks for a forced move, moves to the clicked
         * cell and shows the ground click effect.
         */
        private void enableClickToMove(MouseEvent scaled, Component target,
                java.awt.Point targetPoint) {
            // Acts only on a left release delivered to the map view at a point outside its
            // minimap, and only if the press also went there. The class is matched by name before
            // the cast.
            if (scaled.getID() != MouseEvent.MOUSE_RELEASED
                    || scaled.getButton() != MouseEvent.BUTTON1
                    || !"app.ui.panel.Viewport".equals(target.getClass().getName())
                    || target != pressedOn
                    || ((app.ui.panel.Viewport) target).isOverMiniMap(targetPoint.x, targetPoint.y)) {
                return;
            }
            try {
                // Follows a reflective chain: the applet's controller, its scene, that scene's
                // `targetMode` field and `world` field. It stops on any null, and also when the
                // map reports a hover node, because the click was then on something other than
                // bare ground.
                java.lang.reflect.Field controllerField =
                        GameApplet.class.getDeclaredField("controller");
                controllerField.setAccessible(true);
                Object controller = controllerField.get(applet);
                if (controller == null) {
                    return;
                }
                Object world = controller.getClass().getMethod("getScene").invoke(controller);
                if (world == null) {
                    return;
                }
                java.lang.reflect.Field zField =
                        world.getClass().getDeclaredField("targetMode");
                zField.setAccessible(true);
                java.lang.reflect.Field mapField =
                        world.getClass().getDeclaredField("world");
                mapField.setAccessible(true);
                Object map = mapField.get(world);
                if (map == null) {
                    return;
                }
                Object decoded = map.getClass().getMethod("getHoverNode").invoke(map);
                if (decoded != null) {
                    return;
                }
                // `targetMode` is read before `AutoHang.manualGroundClick`, so
                // `shouldForceManualMove` is given the value from before the click was reported.
                int oldZ = zField.getInt(world);
                AutoHang.manualGroundClick(world);
                if (!AutoHang.shouldForceManualMove(oldZ)) {
                    return;
                }
                int originX =
                        ((Integer) map.getClass().getMethod("getOriginX").invoke(map)).intValue();
                int originY =
                        ((Integer) map.getClass().getMethod("getOriginY").invoke(map)).intValue();
                int sourceX =
                        ((Integer) map.getClass().getMethod("getCellWidth").invoke(map)).intValue();
                int sourceY =
                        ((Integer) map.getClass().getMethod("getCellHeight").invoke(map)).intValue();
                // The cell is the point plus the map origin, divided by the cell size. Example: x
                // 100, origin 220, cell width 32 gives (100 + 220) / 32 = 10.
                int x = (targetPoint.x + originX) / sourceX;
                int y = (targetPoint.y + originY) / sourceY;
                world.getClass().getMethod("moveTowardCell", Integer.TYPE, Integer.TYPE)
                        .invoke(world, new Integer(x), new Integer(y));
                GroundClickEffect.show((SceneContext) map);
                System.out.println("click-move target=" + x + "," + y);
            } catch (Throwable failure) {
                failure.printStackTrace();
            }
        }

        /**
         * Synthetic enter and exit events carry no button and a click count of 0, and are skipped
         * when there is no component on that side.
         */
        private void hover(Component target, int id, MouseEvent mouse, int x, int y) {
            if (target != null) {
                java.awt.Point at = SwingUtilities.convertPoint(applet, x, y, target);
                super.dispatchEvent(new MouseEvent(target, id, mouse.getWhen(), mouse.getModifiers(), at.x, at.y, 0,
                        false, MouseEvent.NOBUTTON));
            }
        }

        /**
         * Wheel events use the wheel mask, moves and drags the motion mask, and every other mouse
         * event the plain mouse mask.
         */
        private long eventMaskFor(MouseEvent mouse) {
            if (mouse instanceof MouseWheelEvent) {
                return AWTEvent.MOUSE_WHEEL_EVENT_MASK;
            }
            int id = mouse.getID();
            return id == MouseEvent.MOUSE_DRAGGED
                    || id == MouseEvent.MOUSE_MOVED
                    ? AWTEvent.MOUSE_MOTION_EVENT_MASK
                    : AWTEvent.MOUSE_EVENT_MASK;
        }

        /**
         * Walks up the parents, so a press on any part inside a popup menu counts as a press on
         * the popup.
         */
        private boolean isTransientPopupMenuTarget(Component component) {
            for (Component current = component; current != null;
                    current = current.getParent()) {
                if (isTransientPopupMenuClass(
                        current.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Searches children in index order and takes the first visible one containing the point,
         * translating coordinates by each child's offset. It descends into containers to prefer
         * the deepest accepting component. Failing that it tries the child itself and then this
         * container, and returns null when nothing accepts.
         */
        private Component findMouseTarget(Container container, int x, int y,
                long mask) {
            int components = container.getComponentCount();
            for (int index = 0; index < components; index++) {
                Component child = container.getComponent(index);
                if (!child.isVisible()) {
                    continue;
                }
                int childX = x - child.getX();
                int childY = y - child.getY();
                if (!child.contains(childX, childY)) {
                    continue;
                }
                if ("a.a.a.a.ag".equals(child.getClass().getName())) {
                    // This component takes the event itself instead of its children.
                    return child;
                }
                if (child instanceof Container) {
                    Component nested = findMouseTarget(
                            (Container) child, childX, childY, mask);
                    if (nested != null) {
                        return nested;
                    }
                }
                if (acceptsMouseEvents(child, mask)) {
                    return child;
                }
            }
            if (acceptsMouseEvents(container, mask)) {
                return container;
            }
            return null;
        }

        /**
         * A component accepts an event if it has a listener of the matching kind, or if its
         * `eventMask` field has the bit set. Without that field, or when reading it fails, only
         * listeners count.
         */
        private boolean acceptsMouseEvents(Component component, long mask) {
            if (mask == AWTEvent.MOUSE_EVENT_MASK
                    && component.getMouseListeners().length > 0) {
                return true;
            }
            if (mask == AWTEvent.MOUSE_MOTION_EVENT_MASK
                    && component.getMouseMotionListeners().length > 0) {
                return true;
            }
            if (mask == AWTEvent.MOUSE_WHEEL_EVENT_MASK
                    && component.getMouseWheelListeners().length > 0) {
                return true;
            }
            if (eventMaskField == null) {
                return false;
            }
            try {
                return (eventMaskField.getLong(component) & mask) != 0L;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
