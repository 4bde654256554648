package app.ui.panel;

import app.control.GameController;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.TextInput;
import game.PetGmChat;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A chat window. The one the UI shows (getChatPanel) has the input line and the channel manager;
 * each channel (system, whisper, region, world, team, guild) is a ChatPanel of its own that keeps
 * the newest lines, the newest at the bottom.
 */
public final class ChatPanel extends BasePanel implements ActionListener {

    private static final int MAX_LINES = 50;

    public final GameController root;
    /** The channel name, or null for the chat window itself. */
    public final String name;
    /** The input line (chat window only). */
    public TextInput input;

    private ChannelManager channels;
    private String whisperTarget;
    private final ChatRow[] lines = new ChatRow[MAX_LINES];
    private int lineCount;

    /** The chat window: the input line at the bottom and the shown channel above it. */
    public ChatPanel(GameController root) {
        this(root, null);
        this.channels = new ChannelManager(root);
        this.setSize(320, 160);
        this.input = new TextInput();
        this.input.setBounds(0, 140, 320, 20);
        this.input.setMaxLength(60);
        this.input.setActionCommand("sendChat");
        this.input.addActionListener(this);
        this.add(this.input);
    }

    ChatPanel(GameController root, String name) {
        this.root = root;
        this.name = name;
        this.setSize(320, 140);
    }

    public final ChannelManager getChannels() {
        return this.channels;
    }

    /** Puts the line on the chat window: lines older than the last fifty are dropped. */
    private void addRow(ChatRow row) {
        if (this.lineCount == MAX_LINES) {
            System.arraycopy(this.lines, 1, this.lines, 0, MAX_LINES - 1);
            --this.lineCount;
        }
        this.lines[this.lineCount++] = row;
        this.repaint();
    }

    public final void addText(String text) {
        this.addText(text, -1);
    }

    public final void addText(String text, int color) {
        ChatRow row = new ChatRow(this.getWidth());
        row.addText(text, color);
        this.addRow(row);
    }

    /** A white line. */
    public final void addLine(String text) {
        this.addText(text, -1);
    }

    /** A line with a coloured prefix such as "【公告】". */
    public final void addMessage(String prefix, int prefixColor, String text, int textColor) {
        this.addText(prefix + text, textColor == -1 ? prefixColor : textColor);
    }

    public final void addSpeech(String sender, int senderColor, String text) {
        this.addSpeech(sender, senderColor, text, -1);
    }

    /** A player's line: the sender's name label, then the text. */
    public final void addSpeech(String sender, int senderColor, String text, int textColor) {
        ChatRow row = new ChatRow(this.getWidth());
        row.addMessage(this.root, sender, senderColor, text, textColor);
        this.addRow(row);
    }

    /** Two named parts in one line, e.g. "A 狠心地把 B 杀死了". */
    public final void addSpeech(String first, int firstColor, String middle, String second, int secondColor,
            String text, int textColor) {
        ChatRow row = new ChatRow(this.getWidth());
        row.addNamedMessage(this.root, first + middle, firstColor, second, secondColor, text, textColor);
        this.addRow(row);
    }

    /** Starts a whisper to the player: the next line sent goes to him only. */
    public final void startWhisper(String player) {
        this.whisperTarget = player;
        if (this.input != null) {
            this.input.setText("");
            this.input.requestFocus();
        }
    }

    public final void actionPerformed(ActionEvent event) {
        if (PetGmChat.handle(this, event)) {
            return;
        }
        String text = this.input.getText().trim();
        if (text.length() == 0) {
            return;
        }
        if (this.whisperTarget != null) {
            this.root.getServer().sendWhisper(this.whisperTarget, text);
            this.channels.getChannel("whisper").addText("你对" + this.whisperTarget + "说：" + text);
            this.whisperTarget = null;
        } else {
            this.root.getServer().sendRegionChat(text);
        }
        this.input.setText("");
    }

    public final void paintTo(RenderCanvas canvas) {
        ChatPanel shown = this.channels != null ? this.channels.getShown() : this;
        int bottom = this.input != null ? this.input.getY() : this.getHeight();
        canvas.shadeRect(0, 0, this.getWidth(), bottom, 0x60000000);
        int y = bottom;
        for (int i = shown.lineCount - 1; i >= 0 && y > 0; --i) {
            ChatRow row = shown.lines[i];
            y -= row.getHeight();
            canvas.translate(0, y);
            row.paintTo(canvas);
            canvas.translate(0, -y);
        }
        super.paintTo(canvas);
    }
}
