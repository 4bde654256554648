/*
 * Shows a vertical list of labels sized to the widest one and highlights the row under the
 * pointer. On a press over a row it closes its menu layer, when one was set, and passes that row's
 * command to the listener as an action event. Labels and commands are matched by index.
 */
package app.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * A list of labels; pressing the mouse on one closes the menu and sends its command (the scaled
 * applet swallows the release that follows a press on a popup).
 */
public final class PopupMenu extends Widget {

    private static final int ROW_HEIGHT = 18;

    private final String[] labels;
    private final String[] commands;
    private final ActionListener listener;
    private MenuLayer menuLayer;
    private int hovered = -1;

    public PopupMenu(String[] labels, String[] commands, ActionListener listener) {
        this.labels = labels;
        this.commands = commands;
        this.listener = listener;
        int width = 0;
        for (int i = 0; i < labels.length; ++i) {
            width = Math.max(width, TextLabel.measureText(labels[i]));
        }
        // Sixteen pixels of side padding and a 2-pixel border above and below the rows: three
        // labels give a height of 3*18+4 = 58.
        this.setSize(width + 16, labels.length * ROW_HEIGHT + 4);
        // 48 is the mouse and mouse-motion event masks together (16 and 32).
        this.enableEvents(48L);
    }

    public final void setMenuLayer(MenuLayer menuLayer) {
        this.menuLayer = menuLayer;
    }

    public final void paintTo(RenderCanvas canvas) {
        canvas.shadeRect(0, 0, this.getWidth(), this.getHeight(), 0xE0101010);
        canvas.drawFrame(0, 0, this.getWidth(), this.getHeight(), 0xFF808080);
        for (int i = 0; i < this.labels.length; ++i) {
            if (i == this.hovered) {
                canvas.shadeRect(2, 2 + i * ROW_HEIGHT, this.getWidth() - 4, ROW_HEIGHT, 0xFF3060A0);
            }
            canvas.drawString(this.labels[i], 8, 5 + i * ROW_HEIGHT, 0xFFFFFFFF);
        }
    }

    private int rowAt(int y) {
        int row = (y - 2) / ROW_HEIGHT;
        // Rows start 2 pixels down, so y=2..19 is row 0 and y=20 is row 1. The y >= 2 test is
        // needed because integer division truncates toward zero, so y=1 would otherwise give row
        // 0.
        return y >= 2 && row < this.labels.length ? row : -1;
    }

    protected final void processMouseMotionEvent(MouseEvent event) {
        int row = this.rowAt(event.getY());
        if (row != this.hovered) {
            this.hovered = row;
            this.repaint();
        }
    }

    protected final void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_EXITED) {
            this.hovered = -1;
            this.repaint();
        } else if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            int row = this.rowAt(event.getY());
            // A press on the border or below the last row leaves the menu open.
            if (row < 0) {
                return;
            }
            if (this.menuLayer != null) {
                this.menuLayer.close();
            }
            if (this.listener != null) {
                this.listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, this.commands[row]));
            }
        }
    }
}
