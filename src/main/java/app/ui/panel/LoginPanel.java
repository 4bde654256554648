package app.ui.panel;

import app.control.GameController;
import app.ui.Drawable;
import app.ui.RenderCanvas;
import app.ui.SolidBackdrop;
import app.ui.TextInput;
import app.ui.TextLabel;
import app.ui.Widget;
import game.LoginRemember;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The first screen: a 264x145 login window centred on the screen, with the account and password
 * fields (the frame's user data, in that order) and the login button. Enter in the account field
 * moves to the password, Enter in the password field logs in. LoginRemember adds the
 * remember-account box under the fields.
 */
public final class LoginPanel extends Widget implements ActionListener {

    private final GameController controller;
    private Widget frame;
    private TextInput account;
    private TextInput password;
    private Widget message;

    public LoginPanel(GameController controller) {
        this.controller = controller;
    }

    public final GameController getController() {
        return this.controller;
    }

    /** Builds the login window in the middle of this panel; the panel's bounds must be set. */
    public final void build() {
        GameContext.loadSheets();
        this.removeAll();
        this.frame = new Widget();
        // 145 / 2 is 72 in integer division. A panel of 800x600 puts the window at 268, 228. Unset
        // bounds would place it off the top left.
        this.frame.setBounds(this.getWidth() / 2 - 132, this.getHeight() / 2 - 145 / 2, 264, 145);
        this.frame.setBackdrop(new Drawable() {
            public void paint(RenderCanvas canvas, int width, int height) {
                GameContext.drawWindow(canvas, "登录", width, height);
            }
        });
        this.frame.add(label("账号", 60, 46));
        this.frame.add(label("密码", 60, 77));
        this.account = input(105, 44, "account");
        this.password = input(105, 75, "password");
        this.password.setMaskChar('*');
        this.frame.add(this.account);
        this.frame.add(this.password);
        // LoginRemember relies on this order (account first, then password); keep it.
        this.frame.setUserData(new TextInput[] {this.account, this.password});
        this.frame.add(ActionButton.create(2, "登录", "login", this, 14, 120, 44, 19));
        this.message = new Widget();
        this.message.setBounds(14, 29, 236, 12);
        this.message.setAlignment(8);
        this.frame.add(this.message);
        this.add(this.frame);
        // This comes after the frame is added, so the remember box can be placed under the fields.
        LoginRemember.install(this);
        this.account.requestFocus();
    }

    private static Widget label(String text, int x, int y) {
        Widget label = new Widget();
        label.setIcon(new TextLabel(text, 0xFFFFFFFF));
        label.setBounds(x, y, TextLabel.measureText(text), 12);
        return label;
    }

    private TextInput input(int x, int y, String command) {
        TextInput input = new TextInput();
        input.setBounds(x, y, 120, 16);
        input.setBackdrop(new SolidBackdrop(0xFF000000));
        input.setTextColor(0xFFFFFFFF);
        input.setCaretColor(0xFFFFFFFF);
        input.setActionCommand(command);
        input.addActionListener(this);
        return input;
    }

    public final String getAccount() {
        return this.account.getText();
    }

    public final String getPassword() {
        return this.password.getText();
    }

    /** Shows the server's answer to a login request on the window, red for a refusal. */
    public final void showResult(boolean ok, String text) {
        this.message.setIcon(new TextLabel(text, ok ? 0xFFFFFFFF : 0xFFFF4040));
    }

    /**
     * An empty field takes the focus instead of logging in. A complete form is captured for
     * LoginRemember; sending it is the connection's work.
     */
    public final void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if ("account".equals(command)) {
            this.password.requestFocus();
        } else if ("password".equals(command) || "login".equals(command)) {
            // The focus goes to the first empty field, and nothing is sent.
            if (this.account.getText().length() == 0) {
                this.account.requestFocus();
            } else if (this.password.getText().length() == 0) {
                this.password.requestFocus();
            } else {
                // The form is captured before the request is sent, only when both fields are
                // filled.
                LoginRemember.capture(this);
                this.controller.getServer().sendLogin(this.account.getText(), this.password.getText());
            }
        } else {
            // Any other command, such as the remember box's, is left to LoginRemember.
            LoginRemember.action(this, event);
        }
    }
}
