package app.ui;

/**
 * A drop target: told when a dragged TooltipSource is released on it, at that point in its own
 * coordinates.
 */
public interface Renderable {
    void acceptDrop(final TooltipSource source, final int x, final int y);
}
