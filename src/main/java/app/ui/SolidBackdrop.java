package app.ui;

/**
 * Fills the whole widget with one ARGB colour.
 */
public final class SolidBackdrop implements Drawable {

    private final int color;

    public SolidBackdrop(int color) {
        this.color = color;
    }

    public final void paint(RenderCanvas canvas, int width, int height) {
        // Covers exactly the given size from the widget's top-left corner.
        canvas.shadeRect(0, 0, width, height, this.color);
    }
}
