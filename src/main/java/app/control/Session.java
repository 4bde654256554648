package app.control;

import app.ui.panel.ChatPanel;

/**
 * The logged-in session: the local player's name (chat lines from it get no name label) and the
 * count that picks the alternate player-list menu when above one.
 */
public final class Session {

    public String localPlayerName = "";
    /**
     * The player-list menu switches to its alternate form when this is above one.
     */
    public int count;

    private final GameController game;

    Session(GameController game) {
        this.game = game;
    }

    /** The chat panel of the in-game UI. */
    public final ChatPanel getChat() {
        // Reached through the context each time; this works only after initialize.
        return game.getContext().getChatPanel();
    }
}
