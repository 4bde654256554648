package app.ui;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

/**
 * A window: a press brings it to the front and, when it is movable, a left-button drag that
 * starts on it moves it. Subclasses pass only the presses that may move the window (usually the
 * title strip) on to this class.
 */
public class BasePanel extends Widget {

    private boolean movable;
    private boolean dragging;
    private int pressX;
    private int pressY;

    public BasePanel() {
        // Enabling the masks makes processMouseEvent and processMouseMotionEvent run even when no
        // listener is registered.
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public final void setMovable(boolean movable) {
        this.movable = movable;
        if (!movable) {
            // Turning movement off also ends a drag that is in progress.
            this.dragging = false;
        }
    }

    /** Lays the children out again after the panel was shown or its contents changed. */
    public void refresh() {
        this.invalidate();
        this.validate();
    }

    protected void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            // Any button brings the panel to the front, even when it is not movable.
            this.bringToFront();
            if (this.movable && event.getButton() == MouseEvent.BUTTON1) {
                this.dragging = true;
                this.pressX = event.getX();
                this.pressY = event.getY();
            }
        } else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
            // A release of any button ends the drag.
            this.dragging = false;
        }
        // Passed on so that the panel's own listeners still get the event.
        super.processMouseEvent(event);
    }

    protected void processMouseMotionEvent(MouseEvent event) {
        // Event points are relative to this panel, which moves with the drag, so the press point
        // stays under the pointer: a press at (10,10) dragged to (30,25) moves by (20,15).
        if (this.dragging && event.getID() == MouseEvent.MOUSE_DRAGGED) {
            this.setLocation(this.getX() + event.getX() - this.pressX, this.getY() + event.getY() - this.pressY);
        }
        super.processMouseMotionEvent(event);
    }
}
