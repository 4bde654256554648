package app.ui;

/**
 * One rectangle of a sprite sheet: drawn at a point as a Paintable, or at the widget's origin as
 * a Drawable. A missing sheet draws nothing.
 */
public final class SpriteFrame implements Paintable, Drawable {

    private final Sprite sheet;
    private final int srcX;
    private final int srcY;
    private final int width;
    private final int height;

    public SpriteFrame(Sprite sheet, int srcX, int srcY, int width, int height) {
        this.sheet = sheet;
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
    }

    /**
     * w and h are ignored: the region is always drawn at its own size, width by height from (srcX,
     * srcY).
     */
    public final void paint(RenderCanvas canvas, int x, int y, int w, int h) {
        if (this.sheet != null) {
            canvas.drawSpriteRegion(this.sheet, x, y, this.srcX, this.srcY, this.width, this.height);
        }
    }

    /**
     * The Drawable form draws at the widget's origin (0, 0).
     */
    public final void paint(RenderCanvas canvas, int w, int h) {
        this.paint(canvas, 0, 0, w, h);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }
}
