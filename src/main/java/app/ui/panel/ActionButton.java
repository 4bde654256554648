/*
 * Left presses and releases drive the button's pressed flag, and entering and leaving drive
 * hovered; paintTo reads both to choose the face colour and to nudge the text. setHighlighted is
 * where pressed changes, so it also serves outside code that wants the pressed look without a
 * click.
 */
package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;
import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * Text button of the game windows. Skin 1 is the gold button, skin 2 the grey one with white
 * text. A left press shows it pressed; releasing inside sends its command to the listener, with
 * the button as the event source.
 */
public final class ActionButton extends Widget {

    private int skin;
    private String text;
    private boolean pressed;
    private boolean hovered;
    private final String command;
    private final ActionListener listener;

    private ActionButton(int skin, String text, String command, ActionListener listener) {
        this.skin = skin;
        this.text = text;
        this.command = command;
        this.listener = listener;
        // Turning on mouse events makes AWT route them to processMouseEvent even when no
        // MouseListener is registered.
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public static ActionButton create(int skin, String text, String command, ActionListener listener, int x, int y, int width, int height) {
        ActionButton button = new ActionButton(skin, text, command, listener);
        button.setBounds(x, y, width, height);
        return button;
    }

    public final void setText(String text) {
        if (text != null && !text.equals(this.text)) {
            this.text = text;
            this.repaint();
        }
    }

    /** Shows the button pressed (true) or released (false). */
    public final void setHighlighted(boolean highlighted) {
        // Repaints only when the state really changes, so repeated calls with the same value cost
        // nothing.
        if (highlighted != this.pressed) {
            this.pressed = highlighted;
            this.repaint();
        }
    }

    protected final void processMouseEvent(MouseEvent event) {
        // A disabled button drops every mouse event here, before super, so any MouseListeners
        // added to it hear nothing either.
        if (!this.isEnabled()) {
            return;
        }
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                // Only the left button presses it; after a right press pressed stays false and the
                // release cannot fire.
                if (event.getButton() == MouseEvent.BUTTON1) {
                    this.setHighlighted(true);
                }
                break;
            case MouseEvent.MOUSE_RELEASED: {
                // fire must be read before setHighlighted(false) clears pressed, or no click would
                // ever fire; releasing after dragging outside the bounds cancels the click.
                boolean fire = this.pressed && this.contains(event.getX(), event.getY());
                this.setHighlighted(false);
                if (fire && this.listener != null) {
                    this.listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, this.command));
                }
                break;
            }
            case MouseEvent.MOUSE_ENTERED:
                this.hovered = true;
                this.repaint();
                break;
            case MouseEvent.MOUSE_EXITED:
                this.hovered = false;
                this.repaint();
                break;
        }
        // Passing the event on keeps MouseListeners on the button informed.
        super.processMouseEvent(event);
    }

    public final void paintTo(RenderCanvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        int face;
        int border;
        int color;
        if (this.skin == 1) {
            // Any skin other than 1 (0, 3, …) falls to the grey colours below.
            face = this.pressed ? 0xFF5A4414 : this.hovered ? 0xFF9A7828 : 0xFF7C6020;
            border = 0xFFE0C060;
            color = 0xFFFFE8A0;
        } else {
            face = this.pressed ? 0xFF202630 : this.hovered ? 0xFF465064 : 0xFF363E4E;
            border = 0xFF8C96AA;
            color = 0xFFFFFFFF;
        }
        // Disabling greys only the text; the face still follows pressed and hovered.
        if (!this.isEnabled()) {
            color = 0xFF808080;
        }
        canvas.shadeRect(0, 0, width, height, face);
        canvas.drawFrame(0, 0, width, height, border);
        if (this.text != null) {
            int shift = this.pressed ? 1 : 0;
            // Centres the text, taking it to be 12 px tall: a 44×19 button with 24 px of text
            // draws at x 10, y 3, or 11, 4 while pressed.
            canvas.drawString(this.text, (width - TextLabel.measureText(this.text)) / 2 + shift, (height - 12) / 2 + shift, color);
        }
        super.paintTo(canvas);
    }
}
