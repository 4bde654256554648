package app.ui.panel;

import app.ui.Widget;

/** The floating action menu over the scene; a right click closes it while it is open. */
public final class FloatMenu extends Widget {

    FloatMenu() {
        this.setVisible(false);
    }

    public final boolean isOpen() {
        return this.isVisible();
    }

    public final void setOpen(boolean open) {
        this.setVisible(open);
    }
}
