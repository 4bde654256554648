package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextInput;
import app.ui.Widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The text prompt (the controller's getPrompt): a question with a one-line input. 确定 (or Enter)
 * sends the prompt's command to its listener, which then reads the typed text with getText.
 */
public final class TextPrompt extends Widget implements ActionListener {

    private final TextInput input = new TextInput();
    private String message = "";
    private String command;
    private ActionListener listener;

    public TextPrompt() {
        setSize(260, 90);
        input.setBounds(20, 32, 220, 16);
        input.setActionCommand("ok");
        input.addActionListener(this);
        add(input);
        add(TextButton.create("确定", "ok", this, 60, 62, 60, 18));
        add(TextButton.create("取消", "cancel", this, 140, 62, 60, 18));
        setVisible(false);
        enableEvents(16L);
    }

    /** Opens the prompt with an empty input. */
    public final void open(String message, String command, ActionListener listener) {
        this.message = message;
        this.command = command;
        this.listener = listener;
        input.setText("");
        java.awt.Container parent = getParent();
        if (parent != null) {
            setLocation((parent.getWidth() - getWidth()) / 2, (parent.getHeight() - getHeight()) / 2);
        }
        setVisible(true);
        bringToFront();
        input.requestFocus();
        repaint();
    }

    /**
     * Opens the prompt with the input prefilled (pet rename and release). The prompt is shown
     * above everything either way, so modal is accepted as the callers pass it.
     */
    public final void open(String message, String command, ActionListener listener, String initial, boolean modal) {
        open(message, command, listener);
        input.setText(initial == null ? "" : initial);
    }

    public final String getText() {
        return input.getText();
    }

    public final void actionPerformed(ActionEvent event) {
        setVisible(false);
        repaint();
        ActionListener target = listener;
        if ("ok".equals(event.getActionCommand()) && target != null) {
            target.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        canvas.shadeRect(0, 0, getWidth(), getHeight(), 0xd0000000);
        canvas.drawFrame(0, 0, getWidth(), getHeight(), 0xff9a8a5a);
        canvas.drawString(message, 20, 12, -1);
        super.paintTo(canvas);
    }
}
