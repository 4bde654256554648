package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.Widget;

/**
 * A 24x24 icon in the notification bar (an index into the icon sheet's effect row); it blinks
 * during its last second and is dead after its duration.
 */
public final class FloatingIcon extends Widget {

    private final int image;
    private final long duration;
    private long shownAt;
    private boolean visible = true;
    private boolean alive = true;

    public FloatingIcon(int image, long duration) {
        this.image = image;
        this.duration = duration;
    }

    public final boolean isAlive() {
        return this.alive;
    }

    public final void tick(long now) {
        // The duration counts from the first tick, not from construction.
        if (this.shownAt == 0L) {
            this.shownAt = now;
        }
        long left = this.shownAt + this.duration - now;
        if (left <= 0L) {
            this.alive = false;
            return;
        }
        // In the last second the icon toggles every 250 ms: 1000 left gives 4 (shown), 900 gives 3
        // (hidden), 600 gives 2 (shown).
        boolean show = left > 1000L || left / 250L % 2L == 0L;
        // Repaints happen only when the state changes.
        if (show != this.visible) {
            this.visible = show;
            this.repaint();
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        if (this.visible && GameContext.iconSheet != null) {
            // The source x is image * 24, in the effect row at y 690.
            canvas.drawSpriteRegion(GameContext.iconSheet, 0, 0, this.image * 24, 690, 24, 24);
        }
    }
}
