package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;

/**
 * One notification line on a coloured strip, with an optional icon (an index into the icon
 * sheet's effect row, -1 for none). Each tick moves it a quarter of the way toward its base
 * position; it stays for LIFETIME ms after its first tick, and a toast in phase 1 (slid in from
 * the right) then slides back out before it is dead.
 */
public final class Toast extends Widget {

    private static final long LIFETIME = 5000L;

    private final String text;
    private final int background;
    private final int image;
    private int phase;
    private int baseX;
    private int baseY;
    /**
     * 0 until the first tick stamps the time.
     */
    private long shownAt;
    private boolean alive = true;

    public Toast(String text, int background, int image) {
        this.text = text;
        this.background = background;
        this.image = image;
        // Text width, 4 px padding on each side, and 20 more for an icon.
        this.setSize(TextLabel.measureText(text) + 8 + (image >= 0 ? 20 : 0), 18);
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    public final void setBase(int x, int y) {
        this.baseX = x;
        this.baseY = y;
    }

    public final int getBaseX() {
        return this.baseX;
    }

    public final int getBaseY() {
        return this.baseY;
    }

    public final boolean isAlive() {
        return this.alive;
    }

    /**
     * Moves a quarter of the gap, at least 1 px, so it always arrives: going from 0 toward 10, it
     * steps to 2, 4, 5, 6 and on to 10.
     */
    private static int approach(int from, int to) {
        int step = (to - from) / 4;
        if (step == 0 && from != to) {
            step = to > from ? 1 : -1;
        }
        return from + step;
    }

    public final void tick(long now) {
        if (this.shownAt == 0L) {
            this.shownAt = now;
        }
        int targetX = this.baseX;
        if (now - this.shownAt > LIFETIME) {
            // Only a phase-1 toast with a parent slides out; any other dies as soon as its time is
            // up.
            if (this.phase != 1 || this.getParent() == null) {
                this.alive = false;
                return;
            }
            // Slides back out past the right edge of the parent.
            targetX = this.getParent().getWidth() + 4;
            // Dead once it reaches or passes the parent's right edge plus 4.
            if (this.getX() >= targetX) {
                this.alive = false;
                return;
            }
        }
        int x = approach(this.getX(), targetX);
        int y = approach(this.getY(), this.baseY);
        this.setLocation(x, y);
        super.tick(now);
    }

    public final void paintTo(RenderCanvas canvas) {
        canvas.shadeRect(0, 0, this.getWidth(), this.getHeight(), this.background);
        int x = 4;
        if (this.image >= 0 && GameContext.iconSheet != null) {
            // Icons are 24 px apart in the sheet's row; a 16 by 16 cell is taken 3 px into each.
            canvas.drawSpriteRegion(GameContext.iconSheet, 2, 1, this.image * 24 + 3, 693, 16, 16);
            x += 20;
        }
        canvas.drawString(this.text, x, 3, 0xFFFFFFFF);
    }
}
