package game;

import app.ui.RenderCanvas;

/**
 * The jar-opening window. Its messages are decoded by JarClient; its progress bar is also drawn
 * by the divine-beast summoning window.
 */
public final class JarPanel {

    private JarPanel() {
    }

    /**
     * Takes the message when it is a jar message. The message code of the jar protocol appears
     * nowhere in the client sources, so no message is claimed and false is returned, leaving the
     * message to the handlers after this one.
     */
    public static boolean handle(Object root, int protocol, Object payload) {
        return false;
    }

    /** A 10-pixel progress bar: dark track, gold fill for {@code percent} (clamped to 0..100). */
    public static void drawNativeBar(RenderCanvas canvas, int x, int y, int width, int percent) {
        int clamped = Math.max(0, Math.min(100, percent));
        canvas.shadeRect(x, y, width, 10, 0xFF101418);
        canvas.shadeRect(x + 1, y + 1, (width - 2) * clamped / 100, 8, 0xFFE0B040);
        canvas.drawFrame(x, y, width, 10, 0xFF8C7850);
    }
}
