package game;

import app.net.AppMessage;

/**
 * Writes the login exchange to the client log: the direction, code and payload length of every
 * message in the login range (codes 1 to 9). Payloads are never logged, since the login request
 * carries the credentials. A null message (the keep-alive echo) is ignored.
 */
public final class LoginNetworkTrace {

    private LoginNetworkTrace() {
    }

    public static void packet(AppMessage msg, boolean incoming) {
        if (msg == null) {
            return;
        }
        int type = msg.getType();
        if (type < 1 || type > 9) {
            return;
        }
        // A message without a buffer logs length 0; only the byte count is read, never the bytes.
        int length = msg.getBuffer() == null ? 0 : msg.getBuffer().length();
        ClientDiagnostics.info("login-net " + (incoming ? "in" : "out") + " code=" + type + " length=" + length);
    }
}
