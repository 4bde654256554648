/*
 * Implements an AWT Adjustable as a drawn bar with an arrow at each end and a thumb between them.
 * Presses are mapped by partAt to an arrow, the thumb or the track and turned into unit or block
 * steps. Dragging the thumb maps the pointer back to a value through valueAt. Both paths go
 * through adjust, which clamps via setValue and notifies the registered listeners. thumbPosition
 * and valueAt share the same track geometry, and paintTo uses it with the hovered and pressed
 * parts to choose each part's look.
 */
package app.ui;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Adjustable;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;

/**
 * Scroll bar: an arrow at each end, a track and a thumb. The arrows move the value by the unit
 * increment, a press on the track by the block increment, and the thumb can be dragged. Each
 * image array holds the normal, hovered and pressed look (a null entry falls back to normal);
 * without images plain rectangles are drawn.
 */
public class ScrollBar extends Widget implements Adjustable {

    /**
     * Length in pixels of each end arrow along the bar, and of the thumb when no thumb image is
     * set.
     */
    private static final int ARROW = 16;
    /**
     * Part codes used by hovered, pressed and partAt; they also pick which look a part is drawn
     * with.
     */
    private static final int NONE = 0;
    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int THUMB = 3;
    private static final int TRACK = 4;

    private final int orientation;
    private int minimum;
    private int maximum;
    private int value;
    private int visibleAmount;
    private int unitIncrement = 1;
    private int blockIncrement = 1;
    private Paintable[] upImages;
    private Paintable[] downImages;
    private Paintable[] thumbImages;
    private AdjustmentListener listener;
    private int hovered = NONE;
    private int pressed = NONE;
    /**
     * Distance from the thumb's start to the press point, kept so the thumb does not jump to the
     * pointer while it is dragged.
     */
    private int dragOffset;

    public ScrollBar(int orientation) {
        this.orientation = orientation;
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public final void setUpImages(Paintable[] images) {
        // The array is copied, so later changes to the caller's array do not change the look; look
        // reads entries 0 to 2, so each array needs at least three.
        this.upImages = (Paintable[]) images.clone();
        this.repaint();
    }

    public final void setDownImages(Paintable[] images) {
        this.downImages = (Paintable[]) images.clone();
        this.repaint();
    }

    public final void setThumbImages(Paintable[] images) {
        this.thumbImages = (Paintable[]) images.clone();
        this.repaint();
    }

    public final int getOrientation() {
        return this.orientation;
    }

    public final void setMinimum(int minimum) {
        this.minimum = minimum;
        // The maximum is raised to keep minimum <= maximum, and setValue then re-clamps the
        // current value into the new range.
        if (this.maximum < minimum) {
            this.maximum = minimum;
        }
        this.setValue(this.value);
        this.repaint();
    }

    public final int getMinimum() {
        return this.minimum;
    }

    public final void setMaximum(int maximum) {
        // A maximum below the minimum is taken as the minimum, so the range is never negative.
        this.maximum = Math.max(maximum, this.minimum);
        this.setValue(this.value);
        this.repaint();
    }

    public final int getMaximum() {
        return this.maximum;
    }

    public final void setUnitIncrement(int increment) {
        this.unitIncrement = increment;
    }

    public final int getUnitIncrement() {
        return this.unitIncrement;
    }

    public final void setBlockIncrement(int increment) {
        this.blockIncrement = increment;
    }

    public final int getBlockIncrement() {
        return this.blockIncrement;
    }

    public final void setVisibleAmount(int amount) {
        this.visibleAmount = amount;
    }

    public final int getVisibleAmount() {
        return this.visibleAmount;
    }

    /** Clamps to [minimum, maximum]; setting the value does not notify the listeners. */
    public final void setValue(int value) {
        value = Math.max(this.minimum, Math.min(this.maximum, value));
        if (value != this.value) {
            this.value = value;
            this.repaint();
        }
    }

    public final int getValue() {
        return this.value;
    }

    public final void addAdjustmentListener(AdjustmentListener l) {
        this.listener = AWTEventMulticaster.add(this.listener, l);
    }

    public final void removeAdjustmentListener(AdjustmentListener l) {
        this.listener = AWTEventMulticaster.remove(this.listener, l);
    }

    /**
     * Notifies listeners only when the clamped value really changed, so pressing an arrow at the
     * end of the range sends no event.
     */
    private void adjust(int value, int type) {
        int previous = this.value;
        this.setValue(value);
        if (this.value != previous && this.listener != null) {
            this.listener.adjustmentValueChanged(new AdjustmentEvent(this, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, type, this.value));
        }
    }

    private boolean vertical() {
        return this.orientation == VERTICAL;
    }

    private int length() {
        return this.vertical() ? this.getHeight() : this.getWidth();
    }

    private int thumbLength() {
        // An image sets the thumb's length; otherwise it is 16 pixels, shrunk to whatever space
        // the arrows leave, down to 0 when the bar is no longer than the two arrows.
        Paintable image = this.thumbImages == null ? null : this.thumbImages[0];
        if (image != null) {
            return this.vertical() ? image.getHeight() : image.getWidth();
        }
        return Math.min(ARROW, Math.max(0, this.length() - 2 * ARROW));
    }

    /** Offset of the thumb from the start of the bar. */
    private int thumbPosition() {
        int track = this.length() - 2 * ARROW - this.thumbLength();
        int range = this.maximum - this.minimum;
        if (range <= 0 || track <= 0) {
            return ARROW;
        }
        // The long product avoids int overflow. Example: a length of 132 with no image gives a
        // thumb of 16 and a track of 84, so with range 0..100 and value 50 the thumb starts at 16
        // + 84*50/100 = 58. An empty range or no track puts the thumb right after the first arrow.
        return ARROW + (int) ((long) track * (this.value - this.minimum) / range);
    }

    private int partAt(int x, int y) {
        int pos = this.vertical() ? y : x;
        // The arrows are tested before the thumb, and the thumb before the rest of the track.
        if (pos < ARROW) {
            return UP;
        }
        if (pos >= this.length() - ARROW) {
            return DOWN;
        }
        int thumb = this.thumbPosition();
        if (pos >= thumb && pos < thumb + this.thumbLength()) {
            return THUMB;
        }
        return TRACK;
    }

    private int valueAt(int pos) {
        int track = this.length() - 2 * ARROW - this.thumbLength();
        if (track <= 0) {
            return this.minimum;
        }
        long range = this.maximum - this.minimum;
        // Inverse of thumbPosition, rounded to nearest: with the numbers above, pos 58 gives
        // (100*42 + 42)/84 = 50. Positions outside the track give values outside the range, which
        // setValue clamps.
        return this.minimum + (int) ((range * (pos - ARROW) + track / 2) / track);
    }

    protected void processMouseEvent(MouseEvent event) {
        int pos = this.vertical() ? event.getY() : event.getX();
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED: {
                // pressed is kept until the release, so a drag only moves the value when it
                // started on the thumb, and the pressed look stays on that part.
                this.pressed = this.partAt(event.getX(), event.getY());
                if (this.pressed == UP) {
                    this.adjust(this.value - this.unitIncrement, AdjustmentEvent.UNIT_DECREMENT);
                } else if (this.pressed == DOWN) {
                    this.adjust(this.value + this.unitIncrement, AdjustmentEvent.UNIT_INCREMENT);
                } else if (this.pressed == THUMB) {
                    this.dragOffset = pos - this.thumbPosition();
                } else if (pos < this.thumbPosition()) {
                    this.adjust(this.value - this.blockIncrement, AdjustmentEvent.BLOCK_DECREMENT);
                } else {
                    this.adjust(this.value + this.blockIncrement, AdjustmentEvent.BLOCK_INCREMENT);
                }
                this.repaint();
                break;
            }
            case MouseEvent.MOUSE_RELEASED: {
                this.pressed = NONE;
                this.repaint();
                break;
            }
            case MouseEvent.MOUSE_EXITED: {
                this.hovered = NONE;
                this.repaint();
                break;
            }
        }
        super.processMouseEvent(event);
    }

    protected void processMouseMotionEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_DRAGGED && this.pressed == THUMB) {
            int pos = this.vertical() ? event.getY() : event.getX();
            // Subtracting the grab offset turns the pointer position into the thumb's start, which
            // valueAt maps back to a value.
            this.adjust(this.valueAt(pos - this.dragOffset), AdjustmentEvent.TRACK);
        } else if (event.getID() == MouseEvent.MOUSE_MOVED) {
            int part = this.partAt(event.getX(), event.getY());
            if (part != this.hovered) {
                this.hovered = part;
                this.repaint();
            }
        }
        super.processMouseMotionEvent(event);
    }

    private Paintable look(Paintable[] images, int part) {
        if (images == null) {
            return null;
        }
        Paintable image = null;
        // Pressed takes precedence over hovered; a null pressed or hovered entry falls back to the
        // normal look at index 0.
        if (this.pressed == part) {
            image = images[2];
        } else if (this.hovered == part) {
            image = images[1];
        }
        return image != null ? image : images[0];
    }

    private void drawPart(RenderCanvas canvas, Paintable image, int pos, int size) {
        int x = this.vertical() ? 0 : pos;
        int y = this.vertical() ? pos : 0;
        int w = this.vertical() ? this.getWidth() : size;
        int h = this.vertical() ? size : this.getHeight();
        if (image != null) {
            // The part's box spans the bar's full width (or height) across it, and the image is
            // centred in that box.
            image.paint(canvas, x + (w - image.getWidth()) / 2, y + (h - image.getHeight()) / 2, w, h);
        } else {
            canvas.shadeRect(x, y, w, h, 0xFF606060);
            canvas.drawFrame(x, y, w, h, 0xFF909090);
        }
    }

    public void paintTo(RenderCanvas canvas) {
        canvas.shadeRect(0, 0, this.getWidth(), this.getHeight(), 0x80000000);
        this.drawPart(canvas, this.look(this.upImages, UP), 0, ARROW);
        this.drawPart(canvas, this.look(this.downImages, DOWN), this.length() - ARROW, ARROW);
        // With no thumb image and a bar no longer than the two arrows, the thumb has no length and
        // is not drawn.
        if (this.thumbLength() > 0) {
            this.drawPart(canvas, this.look(this.thumbImages, THUMB), this.thumbPosition(), this.thumbLength());
        }
        super.paintTo(canvas);
    }
}
