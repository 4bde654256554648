/*
 * Builds a small dialog that keeps the request key as its component name. The buttons report back
 * to actionPerformed, which sends the answer under that key and detaches the dialog. paintTo shows
 * the key's text before its first '-' as the sender.
 */
package app.ui.panel;

import app.control.GameController;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Another player's request (trade, team ...): shows the sender's remark with 同意 and 拒绝; either
 * answer goes to the server under the request key, and the dialog closes.
 */
public final class RequestDialog extends Widget implements ActionListener {

    private final GameController game;
    private final String remark;

    public RequestDialog(GameController game, String remark, String key) {
        this.game = game;
        this.remark = remark;
        setName(key);
        // Fits the remark plus a 24 px margin, at least 220; a 300 px remark gives 324.
        int width = Math.max(220, TextLabel.measureText(remark) + 24);
        setSize(width, 70);
        add(TextButton.create("同意", "accept", this, width / 2 - 70, 44, 60, 18));
        add(TextButton.create("拒绝", "refuse", this, width / 2 + 10, 44, 60, 18));
        // 16 is AWTEvent.MOUSE_EVENT_MASK.
        enableEvents(16L);
    }

    public final void actionPerformed(ActionEvent event) {
        // Any command other than "accept" is sent as a refusal (false).
        game.getServer().sendBoolText(getName(), "accept".equals(event.getActionCommand()));
        java.awt.Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
            parent.repaint();
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        canvas.shadeRect(0, 0, getWidth(), getHeight(), 0xd0000000);
        canvas.drawFrame(0, 0, getWidth(), getHeight(), 0xff9a8a5a);
        String name = getName();
        int cut = name.indexOf('-');
        // Key "abc-7" shows 『abc』; a key without '-' is shown whole.
        canvas.drawString("『" + (cut < 0 ? name : name.substring(0, cut)) + "』的请求：", 10, 8, -256);
        canvas.drawString(remark, 10, 24, -1);
        super.paintTo(canvas);
    }
}
