package app.ui;

/**
 * A drop target: told when a dragged TooltipSource is released on it, at that point in its
 * parent's coordinates (RecyclePanel subtracts its own position); it calls the source's
 * onDragAccepted or onDragDiscarded.
 */
public interface Renderable {
    void acceptDrop(final TooltipSource source, final int x, final int y);
}
