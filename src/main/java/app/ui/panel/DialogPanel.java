package app.ui.panel;

import app.ui.BasePanel;
import app.ui.RenderCanvas;

/** The NPC dialog window; it is hidden when the scene is left and redrawn when the player moves. */
public final class DialogPanel extends BasePanel {

    private String title = "";

    DialogPanel() {
        this.setSize(300, 200);
        this.setMovable(true);
        this.setVisible(false);
    }

    public final void setTitle(String title) {
        // The title is drawn centred in the frame's title strip; drawWindow skips a null title.
        this.title = title;
        this.repaint();
    }

    public final void refresh() {
        super.refresh();
        this.repaint();
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.title, this.getWidth(), this.getHeight());
        super.paintTo(canvas);
    }
}
