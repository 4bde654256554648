package app.ui.panel;

import app.control.GameController;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.TextInput;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The whisper window with one player: his lines (message 769) and an input line to answer him. */
public final class WhisperPanel extends BasePanel implements ActionListener {

    private final GameController controller;
    private final ChatPanel lines;
    private final TextInput input = new TextInput();
    private String target = "";

    WhisperPanel(GameController controller) {
        this.controller = controller;
        this.lines = new ChatPanel(controller, "whisper");
        this.setSize(260, 200);
        this.setMovable(true);
        this.input.setBounds(6, 174, 248, 20);
        this.input.setMaxLength(60);
        this.input.addActionListener(this);
        this.add(this.input);
        this.add(new CloseButton());
        this.getChild(this.getComponentCount() - 1).setBounds(this.getWidth() - 20, 6, 15, 15);
        this.setVisible(false);
    }

    /** Opens the window for whispering with the player. */
    public final void open(String player) {
        this.target = player;
        this.setVisible(true);
        this.bringToFront();
        this.input.requestFocus();
    }

    public final String getWhisperTarget() {
        return this.target;
    }

    public final void addWhisper(String sender, int color, String text) {
        this.lines.addSpeech(sender, color, text, -1);
        this.repaint();
    }

    public final void actionPerformed(ActionEvent event) {
        String text = this.input.getText().trim();
        if (text.length() > 0 && this.target.length() > 0) {
            this.controller.getServer().sendWhisper(this.target, text);
            this.lines.addText("你说：" + text);
            this.input.setText("");
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.target, this.getWidth(), this.getHeight());
        canvas.translate(6, 30);
        this.lines.paintTo(canvas);
        canvas.translate(-6, -30);
        super.paintTo(canvas);
    }
}
