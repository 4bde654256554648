package app.ui;

import java.awt.event.MouseEvent;

/**
 * The root pane's layer for popup menus: it covers the pane while a menu shows, and a press
 * outside the menu closes it.
 */
public final class MenuLayer extends Widget {

    private final RootPane root;

    public MenuLayer(RootPane root) {
        this.root = root;
        // 16 is AWTEvent.MOUSE_EVENT_MASK, so presses reach processMouseEvent without a listener.
        this.enableEvents(16L);
    }

    public final void close() {
        this.removeAll();
        this.setVisible(false);
        // The whole root pane is repainted because the layer covered all of it.
        this.root.repaint();
    }

    /** Whether a menu shows (the scene's float menu, GameContext.getFloatMenu). */
    public final boolean isOpen() {
        return this.isVisible();
    }

    /** Closing it closes the menu it shows. */
    public final void setOpen(boolean open) {
        if (open) {
            this.setVisible(true);
        } else {
            this.close();
        }
    }

    protected final void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            // Presses on a menu go to the menu itself, so this only sees presses outside it. super
            // is not called, so the press goes no further.
            this.close();
        }
    }
}
