package app.ui.panel;

import app.control.GameController;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.TextInput;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

/**
 * The whisper window with one player: his lines (message 769) and an input line to answer him.
 * Whispers are cached per player, also while the window is closed, so opening it for a player
 * shows what he said.
 */
public final class WhisperPanel extends BasePanel implements ActionListener {

    private final GameController controller;
    /** The cached lines, one channel per player. */
    private final Map<String, ChatPanel> cache = new HashMap<String, ChatPanel>();
    private ChatPanel lines;
    private final TextInput input = new TextInput();
    /**
     * Empty until open, so nothing is sent before a player is chosen.
     */
    private String target = "";

    WhisperPanel(GameController controller) {
        this.controller = controller;
        this.setBounds(360, 200, 260, 200);
        this.setMovable(true);
        this.input.setBounds(6, 174, 248, 20);
        this.input.setMaxLength(60);
        this.input.setTextColor(0xFFFFFFFF);
        this.input.setCaretColor(0xFFFFFFFF);
        this.input.addActionListener(this);
        this.add(this.input);
        this.add(new CloseButton());
        this.getChild(this.getComponentCount() - 1).setBounds(this.getWidth() - 20, 6, 15, 15);
        this.setVisible(false);
    }

    /** The player's cached lines, made on first use. */
    private ChatPanel linesOf(String player) {
        ChatPanel panel = this.cache.get(player);
        if (panel == null) {
            panel = new ChatPanel(this.controller, "whisper");
            panel.setBounds(6, 30, 248, 140);
            panel.messages.setSize(248, 140);
            this.cache.put(player, panel);
        }
        return panel;
    }

    /** Opens the window for whispering with the player, with what he said so far. */
    public final void open(String player) {
        this.target = player;
        ChatPanel shown = this.linesOf(player);
        // Only the chosen player's channel is a child; the previous one is removed but stays
        // cached.
        if (shown != this.lines) {
            if (this.lines != null) {
                this.remove(this.lines);
            }
            this.lines = shown;
            this.add(shown);
        }
        this.setVisible(true);
        this.bringToFront();
        this.input.requestFocus();
        this.repaint();
    }

    public final String getWhisperTarget() {
        return this.target;
    }

    /** Caches the player's line. */
    public final void addWhisper(String sender, int color, String text) {
        // Stored under the sender whatever player the window shows, even while it is closed.
        this.linesOf(sender).addSpeech(sender, color, text, -1);
        this.repaint();
    }

    public final void actionPerformed(ActionEvent event) {
        // Blank lines are not sent.
        String text = this.input.getText().trim();
        if (text.length() > 0 && this.target.length() > 0) {
            this.controller.getServer().sendWhisper(this.target, text);
            // The own line goes into the same player's cache. The input clears only after sending.
            this.linesOf(this.target).addText("你说：" + text);
            this.input.setText("");
        }
    }

    /** Only the title strip moves the window. */
    protected final void processMouseEvent(MouseEvent event) {
        if (event.getY() < 30 || event.getID() != MouseEvent.MOUSE_PRESSED) {
            super.processMouseEvent(event);
        } else {
            // A press below the strip only raises the window and is not passed on.
            this.bringToFront();
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.target, this.getWidth(), this.getHeight());
        super.paintTo(canvas);
    }
}
