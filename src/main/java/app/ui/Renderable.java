package app.ui;

/**
 * Something drawn for a TooltipSource, with the two ints passed as they are named.
 */
public interface Renderable {
    void paint(final TooltipSource tooltipSource, final int dst, final int sy);
}
