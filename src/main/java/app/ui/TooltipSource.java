package app.ui;

/**
 * Where a drag starts: it hands out what is dragged and hears whether a drop target took it.
 */
public interface TooltipSource {
    Object getDragData();

    /**
     * Called when a drop target took the data. onDragDiscarded is called when none did.
     */
    void onDragAccepted();

    void onDragDiscarded();
}
