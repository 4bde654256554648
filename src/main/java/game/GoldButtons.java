/*
 * Builds action buttons. The aptitude query button keeps the requested geometry; every other
 * button is forced to style 1 with a height of 24 and is centred vertically in the requested box.
 * When the listener is itself a Component at least 30 pixels tall, the button top is capped at
 * that height minus 30.
 */
package game;

import app.ui.panel.ActionButton;

import java.awt.Component;
import java.awt.event.ActionListener;

public final class GoldButtons {
    public static final String MARKER = "ANYING_NEW_UI_NATIVE_GOLD_BUTTONS_V1";

    private GoldButtons() {}

    public static ActionButton create(int width, String label, String command,
            ActionListener listener, int x, int y, int buttonWidth, int buttonHeight) {
        // Only the aptitude query button keeps its original style, size and
        // offsets; every other button is normalized to the gold style.
        if ("aptitude".equals(command) && "查看资质".equals(label)) {
            return ActionButton.create(width, label, command, listener, x, y, buttonWidth, buttonHeight);
        }
        // Example: y 10 and buttonHeight 30 give centeredY 13, and the button is placed at 15
        // after the extra shift of 2.
        int centeredY = y + (buttonHeight - 24) / 2;
        if (listener instanceof Component) {
            int ownerHeight = ((Component) listener).getHeight();
            if (ownerHeight >= 30) {
                // Example: an owner 40 pixels tall caps centeredY at 10.
                centeredY = Math.min(centeredY, ownerHeight - 30);
            }
        }
        return ActionButton.create(1, label, command, listener,
                x, centeredY + 2, buttonWidth, 24);
    }
}
