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
        this.enableEvents(16L);
    }

    public final void close() {
        this.removeAll();
        this.setVisible(false);
        this.root.repaint();
    }

    protected final void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            this.close();
        }
    }
}
