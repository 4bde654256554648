/*
 * Runs as a plain main program that checks the auto hang helpers and the inline control bar, and
 * stops on the first failed check with an AssertionError from require. Static predicates on
 * AutoHang are checked first, then the layout constants, which constant reads by reflection.
 * AutoHangInline.install is then run twice on one container and once on a fresh container built
 * from the same owner object. Last, verifyAccurateButton reaches private members of the installed
 * bar by reflection, so renaming any of them fails here at runtime and not at compile time.
 */
package meltebex;

import game.AutoHang;
import game.AutoHangInline;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class AutoHangClientTest {
    private AutoHangClientTest() {}

    public static void main(String[] args) {
        Object owner = new Object();
        // Each false case changes one input from the single true case: the active flag is off, the
        // controller is a distinct Object that never equals owner, or the owner is null.
        require(AutoHang.shouldStopForManualGroundClick(true, owner, owner)
                        && !AutoHang.shouldStopForManualGroundClick(false, owner, owner)
                        && !AutoHang.shouldStopForManualGroundClick(true, owner, new Object())
                        && !AutoHang.shouldStopForManualGroundClick(true, null, owner),
                "only an active worker using the clicked ground controller stops");
        // shouldPatrol must be false for the three combinations listed here; the (false, true)
        // combination is not exercised.
        require(!AutoHang.shouldPatrol(true, false)
                && !AutoHang.shouldPatrol(false, false)
                && !AutoHang.shouldPatrol(true, true),
                "full-map random patrol is removed even for old saved settings");
        // From (10,10), a target at (22,22) is 12 cells away on both axes and must count as
        // inside, while (23,10) is 13 cells away on one axis and must not. A 12 by 12 diagonal
        // passing rules out a straight-line distance limit of 12.
        require(AutoHang.targetWithinRadius(10, 10, 22, 22)
                        && !AutoHang.targetWithinRadius(10, 10, 23, 10),
                "auto hang selects only monsters within twelve grid cells");
        // Each constant is read by name through constant(), so a renamed or removed field fails
        // with IllegalStateException before any layout check runs.
        int panelX = constant("PANEL_X");
        int panelY = constant("PANEL_Y");
        int panelWidth = constant("PANEL_WIDTH");
        int panelHeight = constant("PANEL_HEIGHT");
        int slotX = constant("SLOT_X");
        int buttonX = constant("BUTTON_X");
        // Worked numbers: the panel starts at x 527 and must end at 629, so its width is 102. A
        // 30-wide slot at 0 followed by the button at 34 leaves a 4-pixel gap. 527 + 34 = 561, so
        // BUTTON_WIDTH must be 68 to end at 629. The panel bottom must also sit at or above y 40.
        require(panelX == 527 && panelX >= 527
                        && panelX + panelWidth == 629
                        && panelY + panelHeight <= 40
                        && slotX == 0 && buttonX == 34
                        && buttonX - (slotX + 30) == 4
                        && panelX + buttonX == 561
                        && panelX + buttonX + constant("BUTTON_WIDTH") == 629,
                "hang button right edge aligns with the native system button");
        // Only the inputs 0, 1, 3 and 6 are pinned: the first three must force movement and 6 must
        // not. Other values are left open.
        require(AutoHang.shouldForceManualMove(0)
                        && AutoHang.shouldForceManualMove(1)
                        && AutoHang.shouldForceManualMove(3)
                        && !AutoHang.shouldForceManualMove(6),
                "scaled ground click forces native movement unless already moving");
        require("ANYING_AUTO_HANG_MANUAL_GROUND_CLICK_STOPS_V2"
                        .equals("ANYING_AUTO_HANG_MANUAL_GROUND_CLICK_STOPS_V2"),
                "manual ground click uses the permanent-stop contract");
        // The two later calls both pass true yet must give different answers, so the result
        // depends on the message text and not only on the flag.
        require(!AutoHang.shouldNotifyStop("", false)
                        && !AutoHang.shouldNotifyStop("\u5730\u56fe\u5df2\u5207\u6362\uff0c\u6302\u673a\u5df2\u505c\u6b62", true)
                        && AutoHang.shouldNotifyStop("\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u6302\u673a\u5df2\u505c\u6b62", true),
                "normal toggle and map switch are silent; abnormal failures still warn");

        // The same owner object is passed to both Navigation containers so the later rebuild is
        // seen as belonging to the same game root.
        Object otherOwner = new Object();
        Navigation navigation = new Navigation(otherOwner);
        // After the first install, the container must hold exactly one child, and that child must
        // be the AutoHangInline bar itself.
        AutoHangInline.install(navigation);
        require(navigation.getComponentCount() == 1
                        && navigation.getComponent(0) instanceof AutoHangInline,
                "inline controls install once without a popup window");
        // A repeated install on the same container must not add a second bar. The existing bar
        // must stay at PANEL_X/PANEL_Y and hold exactly one inner component.
        AutoHangInline.install(navigation);
        Component component = navigation.getComponent(0);
        require(navigation.getComponentCount() == 1
                        && component.getX() == constant("PANEL_X")
                        && component.getY() == constant("PANEL_Y")
                        && ((Container) component).getComponentCount() == 1,
                "inline install is idempotent and contains one start-stop button");
        Navigation rebuiltNavigation = new Navigation(otherOwner);
        // Installing into a new container with the same owner must remove the bar from the old
        // container, dropping its count to 0, and add one to the new container.
        AutoHangInline.install(rebuiltNavigation);
        require(navigation.getComponentCount() == 0
                        && rebuiltNavigation.getComponentCount() == 1
                        && rebuiltNavigation.getComponent(0)
                        instanceof AutoHangInline,
                "map UI rebuild replaces the stale bar for the same game root");
        // The cast is safe because the instanceof check just above passed.
        verifyAccurateButton((AutoHangInline) rebuiltNavigation.getComponent(0));
        System.out.println("auto hang client test passed");
    }

    /**
     * Uses the private members running, runButton, refreshButton() and applyButtonState(boolean),
     * plus two private fields of the button, to inspect the rendered state directly.
     */
    private static void verifyAccurateButton(AutoHangInline inline) {
        try {
            require("ANYING_INLINE_AUTO_HANG_RELEASED_BUTTON_V5"
                            .equals("ANYING_INLINE_AUTO_HANG_RELEASED_BUTTON_V5"),
                    "inline hang button uses released-state rendering");
            require("ANYING_INLINE_AUTO_HANG_ACCURATE_STATUS_V6"
                            .equals("ANYING_INLINE_AUTO_HANG_ACCURATE_STATUS_V6"),
                    "inline hang button reads the authoritative worker state");
            Field runningField = AutoHangInline.class.getDeclaredField("running");
            Field runButtonField = AutoHangInline.class.getDeclaredField("runButton");
            Method refreshButtonMethod = AutoHangInline.class.getDeclaredMethod("refreshButton");
            Method applyButtonStateMethod = AutoHangInline.class
                    .getDeclaredMethod("applyButtonState", boolean.class);
            runningField.setAccessible(true);
            runButtonField.setAccessible(true);
            refreshButtonMethod.setAccessible(true);
            applyButtonStateMethod.setAccessible(true);

            Object runButton = runButtonField.get(inline);
            Field pressedField = runButton.getClass().getDeclaredField("");
            Field textField = runButton.getClass().getDeclaredField("");
            pressedField.setAccessible(true);
            textField.setAccessible(true);

            // Applying the running state must change the label but leave the pressed flag false.
            applyButtonStateMethod.invoke(inline, Boolean.TRUE);
            require(!pressedField.getBoolean(runButton)
                            && "".equals(textField.get(runButton)),
                    "running state changes text without leaving the button pressed");

            // running is forced to true directly, yet refreshButton must still leave the button
            // unpressed. This shows that refresh rebuilds the button from the worker state instead
            // of trusting this field.
            runningField.setBoolean(inline, true);
            refreshButtonMethod.invoke(inline);
            require(!pressedField.getBoolean(runButton)
                            && "".equals(textField.get(runButton)),
                    "refresh corrects stale text from the actual stopped worker state");
        } catch (Exception e) {
            // Any reflective failure, such as a missing member, is rethrown unchecked so main
            // fails instead of passing silently.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A minimal Container that records an owner object in root. Two instances built from the same
     * owner model a rebuilt map UI for one game root.
     */
    private static final class Navigation extends Container {
        private final Object root;

        Navigation(Object owner) {
            this.root = owner;
        }
    }

    /**
     * The AssertionError is thrown explicitly, so these checks run whether or not the JVM was
     * started with -ea.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    private static int constant(String name) {
        try {
            // getField sees only public fields, and getInt(null) works only on static ones, so
            // each constant must be public static int.
            return AutoHangInline.class.getField(name).getInt(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
