package app.ui.panel;

import app.control.GameController;
import app.ui.RenderCanvas;
import app.ui.Widget;
import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

/**
 * A player's name in front of a chat line; it lights up under the mouse and a click on it starts a
 * whisper to that player.
 */
final class NameLabel extends Widget {

    private final GameController controller;
    private final String name;
    private final int color;
    private boolean hovered;

    NameLabel(GameController controller, String name, int color) {
        this.controller = controller;
        this.name = name;
        this.color = color;
        // Without this mask processMouseEvent would get no mouse events, as the label has no
        // listener.
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    protected final void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_ENTERED) {
            this.hovered = true;
            this.repaint();
        } else if (event.getID() == MouseEvent.MOUSE_EXITED) {
            this.hovered = false;
            this.repaint();
        } else if (event.getID() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON1) {
            // Only a left-button press starts a whisper; every event still goes on to super.
            this.controller.getSession().getChat().startWhisper(this.name);
        }
        super.processMouseEvent(event);
    }

    public final void paintTo(RenderCanvas canvas) {
        // Under the mouse the name is drawn in white instead of its own colour.
        canvas.drawString("[" + this.name + "]", 0, 2, this.hovered ? 0xFFFFFFFF : this.color);
    }
}
