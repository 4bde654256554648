package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Notices in the middle of the screen (the controller's getNotifier): {@link #show} adds a line
 * that fades after a few seconds; {@link #showAction} asks a yes/no question and sends the chosen
 * command to a listener.
 */
public final class Notifier extends Widget implements ActionListener {

    private static final int MAX_LINES = 6;
    private static final long LIFETIME = 5000L;
    private static final int LINE_HEIGHT = 16;

    private final String[] texts = new String[MAX_LINES];
    private final int[] colors = new int[MAX_LINES];
    private final long[] shownAt = new long[MAX_LINES];
    private int count;

    private Widget question;
    private ActionListener questionListener;
    private String yesCommand;
    private String noCommand;

    /** Shows one line of text in the given colour; the oldest line goes when the list is full. */
    public final synchronized void show(String text, int color) {
        if (count == MAX_LINES) {
            drop(0);
        }
        texts[count] = text;
        colors[count] = color;
        shownAt[count] = System.currentTimeMillis();
        count++;
        repaint();
    }

    /**
     * Asks a question with 确定 and 取消 buttons. 确定 sends yesCommand to the listener; 取消 sends
     * noCommand when it is not empty. A new question replaces an open one.
     */
    public final synchronized void showAction(String text, int color, String yesCommand, String noCommand, ActionListener listener) {
        closeQuestion();
        this.yesCommand = yesCommand;
        this.noCommand = noCommand;
        this.questionListener = listener;
        // At least 200 wide, or text plus 24, capped at panel width minus 20. In a 300-wide panel,
        // 400 pixels of text give 280.
        int width = Math.max(200, TextLabel.measureText(text) + 24);
        if (width > getWidth() - 20 && getWidth() > 40) {
            width = getWidth() - 20;
        }
        Widget box = new Widget();
        box.setBackdrop(new app.ui.Drawable() {
            public void paint(RenderCanvas canvas, int w, int h) {
                canvas.shadeRect(0, 0, w, h, 0xc0000000);
                canvas.drawFrame(0, 0, w, h, 0xff9a8a5a);
            }
        });
        box.setIcon(new TextLabel(text, color));
        box.setAlignment(8);
        box.setBounds((getWidth() - width) / 2, getHeight() / 2 - 40, width, 64);
        // Buttons sit 10 pixels either side of the centre. At width 200 they span 30 to 90 and 110
        // to 170.
        box.add(TextButton.create("确定", "yes", this, width / 2 - 70, 38, 60, 18));
        box.add(TextButton.create("取消", "no", this, width / 2 + 10, 38, 60, 18));
        this.question = box;
        add(box, 0);
    }

    public final void actionPerformed(ActionEvent event) {
        ActionListener listener;
        String command;
        // Listener and command are taken under the lock; the listener runs after it is released.
        synchronized (this) {
            listener = this.questionListener;
            // Any command other than "yes" maps to noCommand.
            command = "yes".equals(event.getActionCommand()) ? yesCommand : noCommand;
            closeQuestion();
        }
        // A null or empty command sends nothing, so 取消 with an empty noCommand only closes the
        // box.
        if (listener != null && command != null && command.length() > 0) {
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
        }
    }

    private void closeQuestion() {
        if (question != null) {
            remove(question);
            question = null;
            // Clearing the listener means a late click on a replaced box sends nothing.
            questionListener = null;
            repaint();
        }
    }

    private void drop(int index) {
        // Moves the count - index - 1 entries after index down by one. With count 6 and index 0,
        // that is five entries.
        System.arraycopy(texts, index + 1, texts, index, count - index - 1);
        System.arraycopy(colors, index + 1, colors, index, count - index - 1);
        System.arraycopy(shownAt, index + 1, shownAt, index, count - index - 1);
        count--;
        // Only the text slot is cleared; colours and times past count are never read.
        texts[count] = null;
    }

    /** Lines older than the lifetime are removed. */
    public final void tick(long now) {
        synchronized (this) {
            boolean changed = false;
            while (count > 0 && now - shownAt[0] > LIFETIME) {
                drop(0);
                changed = true;
            }
            if (changed) {
                repaint();
            }
        }
        super.tick(now);
    }

    /** Lets clicks through to the game except on the question box. */
    public final boolean contains(int x, int y) {
        Widget box = question;
        // With no question open, the whole layer lets clicks through.
        return box != null && box.getBounds().contains(x, y);
    }

    public final void paintTo(RenderCanvas canvas) {
        synchronized (this) {
            // The block of lines is centred on one third of the height.
            int y = getHeight() / 3 - count * LINE_HEIGHT / 2;
            for (int i = 0; i < count; i++) {
                int w = TextLabel.measureText(texts[i]);
                int x = (getWidth() - w) / 2;
                canvas.shadeRect(x - 4, y - 2, w + 8, LINE_HEIGHT, 0x80000000);
                canvas.drawString(texts[i], x, y, colors[i]);
                y += LINE_HEIGHT;
            }
        }
        super.paintTo(canvas);
    }
}
