/*
 * A movable window that stays hidden until open records a player name and shows it; paintTo draws
 * the frame titled with that name, then its children, including a top-right close button.
 */
package app.ui.panel;

import app.ui.BasePanel;
import app.ui.RenderCanvas;

/** The gift-chat window with one player, opened from the scene's player menu. */
public final class GiftChatPanel extends BasePanel {

    /**
     * Stays empty until open sets it; paintTo draws it as the window's title.
     */
    private String target = "";

    GiftChatPanel() {
        this.setSize(260, 160);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.add(new CloseButton());
        // The close button is child 0 and sits at x = 260 - 20 = 240, so setSize must come first.
        this.getChild(0).setBounds(this.getWidth() - 20, 6, 15, 15);
        this.setVisible(false);
    }

    public final void open(String player) {
        this.target = player;
        this.setVisible(true);
        this.bringToFront();
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.target, this.getWidth(), this.getHeight());
        super.paintTo(canvas);
    }
}
