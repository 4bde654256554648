package app.ui.panel;

import app.control.GameController;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The lobby (message 1025): a titled text with a list of choices (the count the message carries
 * is not shown). Picking a choice sends its index
 * back (1025, u8) and closes the lobby; the login window is hidden while the lobby is open.
 */
public final class Lobby extends Widget implements ActionListener {

    private final GameController game;
    private String title = "";
    private String text = "";

    public Lobby(GameController game) {
        this.game = game;
        setVisible(false);
        // 16 is AWTEvent.MOUSE_EVENT_MASK.
        enableEvents(16L);
    }

    public final void open(String title, String text, int count, String[] options) {
        this.title = title;
        this.text = text;
        removeAll();
        // The box is at least 300 wide, otherwise the wider of the title and the text plus a 40 px
        // margin. A 400 px text gives 440.
        int width = Math.max(300, Math.max(TextLabel.measureText(text), TextLabel.measureText(title)) + 40);
        // There are 24 px per choice, matching the buttons placed from y 56.
        int height = 70 + options.length * 24;
        for (int i = 0; i < options.length; i++) {
            // The action command is the choice's index, which actionPerformed parses and sends.
            add(TextButton.create(options[i], String.valueOf(i), this, 20, 56 + i * 24, width - 40, 20));
        }
        java.awt.Container parent = getParent();
        // Without a parent, the lobby is placed at 0,0.
        int pw = parent == null ? width : parent.getWidth();
        int ph = parent == null ? height : parent.getHeight();
        setBounds((pw - width) / 2, (ph - height) / 2, width, height);
        if (game.getLoginPanel() != null) {
            game.getLoginPanel().setVisible(false);
            game.getLoginPanel().repaint();
        }
        setVisible(true);
        bringToFront();
        repaint();
    }

    public final void actionPerformed(ActionEvent event) {
        // The lobby hides before the choice is sent, so a second click cannot send again.
        setVisible(false);
        repaint();
        game.getServer().sendSlotInfo(Integer.parseInt(event.getActionCommand()));
    }

    public final void paintTo(RenderCanvas canvas) {
        canvas.shadeRect(0, 0, getWidth(), getHeight(), 0xd0000000);
        canvas.drawFrame(0, 0, getWidth(), getHeight(), 0xff9a8a5a);
        canvas.drawString(title, 20, 12, -256);
        canvas.drawString(text, 20, 32, -1);
        super.paintTo(canvas);
    }
}
