package app.ui.panel;

/**
 * Told when a character-select card is activated (clicked or chosen by key).
 */
public interface SlotListener {
    /**
     * The call names no card, so one listener shared by several cards cannot tell them apart.
     */
    void onActivate();
}
