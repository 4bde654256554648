package app.ui.panel;

import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;

/**
 * The server-built service window (messages 2049 to 2058): a title, a label, a grid of item slots
 * laid out by the server, and a scale and mode for the amounts shown.
 */
public final class ServiceMenu extends BasePanel {

    private String title = "";
    private String label = "";
    private int columns = 8;
    private int rows = 1;
    private int style;
    private int scale = 100;
    private int mode;
    private Item[] items = new Item[8];

    ServiceMenu() {
        this.setSize(248, 200);
        this.setMovable(true);
        this.setVisible(false);
    }

    public final void setLabel(String label) {
        this.label = label;
        this.repaint();
    }

    /** The slot grid: columns, rows and a style value. */
    public final void setLayout(int columns, int rows, int style) {
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        this.style = style;
        this.items = new Item[this.columns * this.rows];
        this.repaint();
    }

    public final void setPosition(int x, int y) {
        this.setLocation(x, y);
    }

    public final void setItem(int slot, Item item) {
        if (slot >= 0 && slot < this.items.length) {
            this.items[slot] = item;
            this.repaint();
        }
    }

    public final void setScale(int scale) {
        this.scale = scale;
        this.repaint();
    }

    public final void setMode(int mode) {
        this.mode = mode;
        this.repaint();
    }

    /** Empties the slots and shows the window. */
    public final void reset() {
        this.items = new Item[this.items.length];
        this.setVisible(true);
        this.bringToFront();
    }

    public final void setTitle(String title) {
        this.title = title;
        this.repaint();
    }

    public final void close() {
        this.setVisible(false);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.title, this.getWidth(), this.getHeight());
        GameContext.drawField(canvas, this.label, 8, 32, 0xFFFFFFFF);
        for (int i = 0; i < this.items.length; ++i) {
            int x = 4 + i % this.columns * 30;
            int y = 50 + i / this.columns * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, this.items[i], x + 2, y + 1);
        }
        if (this.mode != 0) {
            canvas.drawString(this.scale + "%", 8, this.getHeight() - 20, 0xFFFFE080);
        }
        super.paintTo(canvas);
    }
}
