package app.ui.panel;

import app.control.GameController;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * A clickable notice in the message box. Kind 1 is a whisper notice (its name is the sender; a
 * click opens the whisper window with what they said); kind 2 is a request notice (its name is the request key; a click
 * opens the request dialog). Either way the notice goes away when clicked.
 */
public final class NoticeDialog extends Widget {

    private final int kind;
    private final String text;
    private final int background;
    private final int color;
    private GameController game;
    private String content;

    public NoticeDialog(int kind, String text, int background, int color) {
        this.kind = kind;
        this.text = text;
        this.background = background;
        this.color = color;
        // The width leaves 6 pixels either side of the text, which is drawn at x 6.
        setSize(TextLabel.measureText(text) + 12, 20);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // 16L is the value of AWTEvent.MOUSE_EVENT_MASK, so processMouseEvent receives mouse
        // events.
        enableEvents(16L);
    }

    /** Binds the notice to the game, which its click acts on. */
    public final void attach(GameController game) {
        this.game = game;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final String getContent() {
        return content;
    }

    protected final void processMouseEvent(MouseEvent event) {
        // Acts on release of the left button only.
        if (event.getID() == MouseEvent.MOUSE_RELEASED && event.getButton() == MouseEvent.BUTTON1) {
            java.awt.Container parent = getParent();
            // A whisper notice never attached opens nothing but still removes itself.
            if (kind == 1 && game != null) {
                game.getContext().getWhisperPanel().open(getName());
            } else if (kind == 2 && parent instanceof MessageBox) {
                ((MessageBox) parent).openRequest(getName());
            }
            // The parent was read before remove, as getParent gives null afterwards.
            if (parent != null) {
                parent.remove(this);
                if (parent instanceof MessageBox) {
                    ((MessageBox) parent).layoutNotices();
                }
            }
        }
        // Every mouse event is consumed and not passed to super, so none goes on past the notice.
        event.consume();
    }

    public final void paintTo(RenderCanvas canvas) {
        canvas.shadeRect(0, 0, getWidth(), getHeight(), background);
        canvas.drawFrame(0, 0, getWidth(), getHeight(), 0xff9a8a5a);
        canvas.drawString(text, 6, 4, color);
    }
}
