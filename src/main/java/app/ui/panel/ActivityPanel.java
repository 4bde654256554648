package app.ui.panel;

import app.ui.Widget;

/**
 * The layer of the notification panel that holds activity entries; it covers the whole panel
 * and, having no mouse events of its own, lets clicks through to what lies below.
 */
public final class ActivityPanel extends Widget {

    /**
     * Drops every child widget and leaves the layer empty.
     */
    public final void initComponents() {
        this.removeAll();
    }
}
