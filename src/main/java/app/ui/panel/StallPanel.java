package app.ui.panel;

import app.ui.BasePanel;
import app.ui.RenderCanvas;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The stall window. The stall is shown as the player's scene chat text, so the scene reports its
 * opening and closing here (markOpened, markClosed); while it is open, shift-clicks in the scene
 * do not act.
 */
public final class StallPanel extends BasePanel implements ActionListener {

    /**
     * Set only by the scene's reports, never by showing or hiding the window.
     */
    private boolean active;

    StallPanel() {
        this.setSize(220, 100);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.add(ActionButton.create(2, "关闭", "close", this, 150, 70, 60, 19));
        this.setVisible(false);
    }

    /** True while the player's stall is open. */
    public final boolean isActive() {
        return this.active;
    }

    public final void markOpened() {
        this.active = true;
        this.repaint();
    }

    public final void markClosed() {
        this.active = false;
        this.repaint();
    }

    /** Shows the window (the bag's stall button). */
    public final void open() {
        this.setVisible(true);
        this.bringToFront();
    }

    public final void actionPerformed(ActionEvent event) {
        // Hiding the window leaves the stall's state as it is; only markClosed clears it.
        if ("close".equals(event.getActionCommand())) {
            this.setVisible(false);
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        // The title tells whether the stall is open.
        GameContext.drawWindow(canvas, this.active ? "摊位（已开）" : "摊位", this.getWidth(), this.getHeight());
        super.paintTo(canvas);
    }
}
