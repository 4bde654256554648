package app.ui;

/**
 * Draws over (or under) a whole widget of the given size: a widget's backdrop and its overlay.
 */
public interface Drawable {
    /**
     * Painting starts at (0,0); width and height bound the area to cover.
     */
    void paint(RenderCanvas canvas, int width, int height);
}
