/*
 * Something that paints into a RenderCanvas rectangle and reports its own size.
 */
package app.ui;

public interface Paintable {
    void paint(RenderCanvas dst, int x, int y, int w, int h);
    int getWidth();
    int getHeight();
}
