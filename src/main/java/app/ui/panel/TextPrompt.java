package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextInput;
import app.ui.Widget;
import game.ChatMessageRow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The text prompt (the controller's getPrompt): a question, wrapped to the box, with a one-line
 * input. 确定 (or Enter) sends the prompt's command to its listener, which then reads the typed
 * text with getText; 取消 sends it an empty command (a dialog's cancel, as InventoryModalLock
 * reads it), which the owners' command checks ignore. A modal prompt covers its whole parent, so clicks outside its box reach
 * nothing else until it closes.
 */
public final class TextPrompt extends Widget implements ActionListener {

    private final TextInput input = new TextInput();
    private String[] lines = {""};
    private final Widget ok = TextButton.create("确定", "ok", this, 0, 0, 60, 18);
    private final Widget cancel = TextButton.create("取消", "cancel", this, 0, 0, 60, 18);
    /** Top-left corner of the box inside this widget (not 0,0 while modal). */
    private int boxX, boxY;
    private String command;
    private ActionListener listener;

    public TextPrompt() {
        setSize(260, 90);
        input.setTextColor(0xFFFFFFFF);
        input.setCaretColor(0xFFFFFFFF);
        // Enter in the input acts as 确定.
        input.setActionCommand("ok");
        input.addActionListener(this);
        add(input);
        add(ok);
        add(cancel);
        setVisible(false);
        // 16 is AWTEvent.MOUSE_EVENT_MASK, so the prompt takes the clicks on its area; while modal
        // that area is the whole parent.
        enableEvents(16L);
    }

    /** Opens the prompt with an empty input, not modal. */
    public final void open(String message, String command, ActionListener listener) {
        open(message, command, listener, "", false);
    }

    /** Opens the prompt with the input prefilled (pet rename and release), modal or not. */
    public final void open(String message, String command, ActionListener listener, String initial, boolean modal) {
        // Wrapped to 220, the width of the input.
        this.lines = ChatMessageRow.wrap(message, 220);
        this.command = command;
        this.listener = listener;
        input.setText(initial == null ? "" : initial);
        java.awt.Container parent = getParent();
        // Box height is 74 plus 16 per line: two lines give 106.
        int height = 74 + lines.length * 16;
        // Without a parent, the box sits at 0, 0 in a widget of its own size.
        int width = parent == null ? 260 : parent.getWidth();
        int full = parent == null ? height : parent.getHeight();
        // When modal, the widget fills the parent and the box is centred inside it. Otherwise the
        // widget is the box, centred in the parent.
        boxX = modal ? (width - 260) / 2 : 0;
        boxY = modal ? (full - height) / 2 : 0;
        if (modal) {
            setBounds(0, 0, width, full);
        } else {
            setBounds((width - 260) / 2, (full - height) / 2, 260, height);
        }
        // The input goes under the text lines, and the buttons 30 below it.
        int y = boxY + 16 + lines.length * 16;
        input.setBounds(boxX + 20, y, 220, 16);
        ok.setLocation(boxX + 60, y + 30);
        cancel.setLocation(boxX + 140, y + 30);
        setVisible(true);
        bringToFront();
        input.requestFocus();
        repaint();
    }

    public final String getText() {
        return input.getText();
    }

    public final void actionPerformed(ActionEvent event) {
        // Hidden before the listener runs, so a listener that opens the prompt again leaves it
        // shown.
        setVisible(false);
        repaint();
        ActionListener target = listener;
        if (target != null) {
            target.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                    "ok".equals(event.getActionCommand()) ? command : ""));
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        int height = 74 + lines.length * 16;
        canvas.shadeRect(boxX, boxY, 260, height, 0xd0000000);
        canvas.drawFrame(boxX, boxY, 260, height, 0xff9a8a5a);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawString(lines[i], boxX + 20, boxY + 12 + i * 16, -1);
        }
        super.paintTo(canvas);
    }
}
