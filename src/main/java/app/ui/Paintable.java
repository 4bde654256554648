package app.ui;

/**
 * Anything that can draw itself onto a RenderCanvas in a w by h area.
 */
public interface Paintable {
    void drawTo(RenderCanvas dst, int x, int y, int w, int h);
    int getWidth();
    int getHeight();
}
