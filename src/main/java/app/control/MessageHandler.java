package app.control;

import app.ui.panel.LoginPanel;
import app.util.PacketBuffer;
import game.LoginRemember;

/**
 * System messages 1 to 9: the server's answers to the login-screen requests. Every one carries
 * bool ok and str text. Code 1 answers a login (request 2) and code 2 a registration (request 3);
 * these are the answers that log in, so the remembered account is saved on their success. The
 * other codes (for example 6, the answer to a password change) only show their text. A refusal
 * shows the server's text on the login window, which lets the user try again.
 */
public final class MessageHandler {

    private final GameController game;

    MessageHandler(GameController game) {
        this.game = game;
    }

    public final void handleMessage(int code, PacketBuffer buf) {
        boolean ok = buf.readBoolean();
        String text = buf.readString();
        LoginPanel panel = game.getLoginPanel();
        if (panel != null) {
            LoginRemember.received(panel, code, ok);
            panel.showResult(ok, text);
        } else if (text.length() > 0) {
            game.getNotifier().show(text, ok ? -1 : -65536);
        }
    }
}
