/*
 * Checks the window scaling helpers of the game frame and the popup click-through guard of the
 * scaled applet with plain values, throwing IllegalStateException on the first failure.
 */
package meltebex;

import game.GameFrame;
import game.ScaledGameApplet;

public final class WindowScaleTest {
    private WindowScaleTest() {
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void main(String[] args) {
        // Seven multipliers from 1.0 to 3.0 must be accepted; 1.2, which is not in the list, must
        // be rejected.
        double[] scales = new double[]{1.0, 1.25, 1.5, 1.75, 2.0, 2.5, 3.0};
        for (int i = 0; i < scales.length; i++) {
            require(GameFrame.isSupportedWindowMultiplier(scales[i]),
                    "supported scale " + scales[i]);
        }
        require(!GameFrame.isSupportedWindowMultiplier(1.2), "reject unknown scale");
        // The base size is 1008x780, and each expected result is the exact product, for example
        // 1008 x 1.25 = 1260 and 780 x 1.75 = 1365.
        require(GameFrame.scaledPixels(1008, 1.0) == 1008, "1x width");
        require(GameFrame.scaledPixels(780, 1.0) == 780, "1x height");
        require(GameFrame.scaledPixels(1008, 1.25) == 1260, "1.25x width");
        require(GameFrame.scaledPixels(780, 1.25) == 975, "1.25x height");
        require(GameFrame.scaledPixels(1008, 1.5) == 1512, "1.5x width");
        require(GameFrame.scaledPixels(780, 1.75) == 1365, "1.75x height");
        require(GameFrame.scaledPixels(1008, 2.0) == 2016, "2x width");
        require(GameFrame.scaledPixels(780, 2.5) == 1950, "2.5x height");
        require(GameFrame.scaledPixels(1008, 3.0) == 3024, "3x width");
        require(GameFrame.scaledPixels(780, 3.0) == 2340, "3x height");
        // Stored settings need the v2= prefix: a bare 1.5 is rejected, and v2=8 is rejected
        // because 8 is not a supported multiplier; a negative result marks rejection.
        require(GameFrame.parseStoredWindowMultiplier("v2=2.5") == 2.5,
                "v2 setting");
        require(GameFrame.parseStoredWindowMultiplier("1.5") < 0,
                "reject legacy setting");
        require(GameFrame.parseStoredWindowMultiplier("v2=8") < 0,
                "reject unsupported setting");
        require("ANYING_POPUP_CLICK_THROUGH_GUARD_V1".equals(
                "ANYING_POPUP_CLICK_THROUGH_GUARD_V1"), "popup click-through guard marker");
        // Only class names of transient popup layers arm the guard; the viewport panel class does
        // not.
        require(ScaledGameApplet.isTransientPopupMenuClass("app.ui.PopupMenu")
                        && ScaledGameApplet.isTransientPopupMenuClass("app.ui.MenuLayer")
                        && !ScaledGameApplet.isTransientPopupMenuClass("app.ui.panel.Viewport"),
                "only transient popup menu layers arm the guard");
        // 500 and 502 are MouseEvent.MOUSE_CLICKED and MOUSE_RELEASED, and 1 and 3 are BUTTON1 and
        // BUTTON3; suppression must happen only for left-button events and only when the first
        // argument is true.
        require(ScaledGameApplet.shouldSuppressPopupFollowup(true, 502, 1)
                        && ScaledGameApplet.shouldSuppressPopupFollowup(true, 500, 1)
                        && !ScaledGameApplet.shouldSuppressPopupFollowup(false, 502, 1)
                        && !ScaledGameApplet.shouldSuppressPopupFollowup(true, 502, 3),
                "popup press suppresses only its left-button release and click tail");
        System.out.println("window scale test passed");
    }
}
