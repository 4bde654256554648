package app.ui.panel;

import app.control.GameController;

/**
 * The chat channels by name: system, whisper, region, world, team and guild. post writes a line
 * into one of them; the chat window shows the channel whose tab was chosen.
 */
public final class ChannelManager {

    /**
     * The order matters. Index 0 is the channel for unknown names and the first one shown, and
     * ChatPanel's tab labels and tab hit test follow this order.
     */
    public static final String[] NAMES = {"system", "whisper", "region", "world", "team", "guild"};

    private final ChatPanel[] channels = new ChatPanel[NAMES.length];
    private ChatPanel shown;

    /**
     * Made only by the chat window, which places these six channels under its tabs.
     */
    ChannelManager(GameController root) {
        for (int i = 0; i < NAMES.length; ++i) {
            this.channels[i] = new ChatPanel(root, NAMES[i]);
        }
        this.shown = this.channels[0];
    }

    /** The named channel; an unknown name gives the system channel. */
    public final ChatPanel getChannel(String name) {
        for (int i = 0; i < NAMES.length; ++i) {
            if (NAMES[i].equals(name)) {
                return this.channels[i];
            }
        }
        return this.channels[0];
    }

    final ChatPanel getShown() {
        return this.shown;
    }

    /**
     * Changes only which channel counts as shown. ChatPanel.showChannel also switches which one is
     * visible.
     */
    final ChatPanel show(String channel) {
        this.shown = this.getChannel(channel);
        return this.shown;
    }

    public final void addMessage(String channel, String text, int color) {
        this.getChannel(channel).addText(text, color);
    }

    public final void post(String channel, String text) {
        // Plain lines go through addText, which may turn the player's own "你说：" line into a
        // bubble.
        this.getChannel(channel).addText(text);
    }

    public final void post(String channel, String sender, int senderColor, String text) {
        this.getChannel(channel).addSpeech(sender, senderColor, text, -1);
    }

    public final void post(String channel, String sender, int senderColor, String text, int textColor) {
        this.getChannel(channel).addSpeech(sender, senderColor, text, textColor);
    }

    public final void post(String channel, String first, int firstColor, String middle, String second,
            int secondColor, String text, int textColor) {
        this.getChannel(channel).addSpeech(first, firstColor, middle, second, secondColor, text, textColor);
    }
}
