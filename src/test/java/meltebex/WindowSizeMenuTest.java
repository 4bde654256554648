/*
 * Checks that installing the window-size menu into a panel adds one button in the quit button's
 * old place and moves the quit button down. The new button must keep the quit button's size and
 * skin value, and a second install must change nothing.
 */
package meltebex;

import app.ui.panel.ActionButton;

import app.ui.Widget;

import game.WindowSizeMenu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;

public final class WindowSizeMenuTest {
    private WindowSizeMenuTest() {
    }

    /**
     * Panel stub: a Widget that is also an ActionListener, so it can serve both as the button's
     * listener and as the install target.
     */
    private static final class Panel extends Widget implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void main(String[] args) {
        Panel panel = new Panel();
        panel.setSize(204, 341);
        // Quit button at 65,228, size 74x19, created with first argument 2, the same value later
        // expected in the new button's skin field.
        ActionButton quit = ActionButton.create(2, "退出游戏", "quitGame",
                panel, 65, 228, 74, 19);
        panel.add(quit);
        WindowSizeMenu.install(panel);
        // The quit button moves down 25, from 228 to 253, and the new button, added after it at
        // index 1, takes over y 228.
        require(quit.getY() == 253, "quit button must move down one row");
        Component[] components = panel.getComponents();
        require(components.length == 2, "one window-size button must be installed");
        Component button = components[1];
        require(button.getX() == 65 && button.getY() == 228,
                "window-size button position");
        require(button.getWidth() == 74 && button.getHeight() == 19,
                "original window-size button geometry");
        try {
            // The skin is stored in the field "skin"; value 2 gives the white-text
            // skin.
            Field skin = ActionButton.class.getDeclaredField("skin");
            skin.setAccessible(true);
            require(skin.getInt(button) == 2, "original white-text window-size skin");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        require("窗口尺寸".equals(WindowSizeMenu.buttonLabel()),
                "window-size button label");
        WindowSizeMenu.install(panel);
        // A second install must leave the component count at 2.
        require(panel.getComponentCount() == 2, "installation must be idempotent");
        System.out.println("window size menu test passed");
    }
}
