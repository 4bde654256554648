package app.ui.panel;

import app.control.GameController;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import game.ProfileSettingsClient;
import game.WindowSizeMenu;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
 * The system settings window (GameContext.getSettingsPanel): the quit button at (65,228,74,19),
 * under which build puts the window-size button and the profile upload and appearance entries.
 * WindowSizeMenu reads the field controller.
 */
public final class SettingsPanel extends BasePanel implements ActionListener {

    private final GameController controller;

    public SettingsPanel(GameController controller) {
        this.controller = controller;
        this.setSize(204, 341);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.setVisible(false);
    }

    /** Adds the close and quit buttons, then the feature entries. */
    public final void build() {
        CloseButton close = new CloseButton();
        close.setBounds(this.getWidth() - 23, 7, 15, 15);
        this.add(close);
        this.add(ActionButton.create(2, "退出游戏", "quitGame", this, 65, 228, 74, 19));
        // The feature entries are added after the quit button because they are placed under it.
        WindowSizeMenu.install(this);
        ProfileSettingsClient.install(this, this.controller);
    }

    public final void actionPerformed(ActionEvent event) {
        // WindowSizeMenu sees every action first; a command it handles never reaches the quit
        // check.
        if (WindowSizeMenu.handle(event, this)) {
            return;
        }
        if ("quitGame".equals(event.getActionCommand())) {
            // Quitting tells the server (2052) and closes the window that holds the game (GameFrame
            // exits on it).
            this.controller.getServer().sendLogout();
            // This finds the nearest enclosing Window. Without one, only the logout is sent.
            for (Container parent = this.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof Window) {
                    // WINDOW_CLOSING reaches the window's listeners just as a click on its close
                    // box would.
                    parent.dispatchEvent(new WindowEvent((Window) parent, WindowEvent.WINDOW_CLOSING));
                    return;
                }
            }
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "系统设置", this.getWidth(), this.getHeight());
        super.paintTo(canvas);
    }
}
