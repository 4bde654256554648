package app.ui.panel;

import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;

/**
 * The exchange window of messages 1281 to 1285: a titled list of item slots with two amounts
 * (1281 opens it, 1283/1284 set and empty a slot, 1285 changes the amounts, 1282 closes it).
 */
public final class ExchangePanel extends BasePanel {

    private int id;
    private String title = "";
    private int first;
    private int second;
    private Item[] items = new Item[0];

    ExchangePanel() {
        this.setSize(248, 260);
        this.setMovable(true);
        this.setVisible(false);
    }

    public final void open(int id, String title, int first, int second, Item[] items) {
        this.id = id;
        this.title = title;
        this.first = first;
        this.second = second;
        this.items = items;
        this.setVisible(true);
        this.bringToFront();
        this.repaint();
    }

    public final void setItem(int slot, Item item) {
        if (slot >= 0 && slot < this.items.length) {
            this.items[slot] = item;
            this.repaint();
        }
    }

    public final void removeItem(int slot) {
        this.setItem(slot, null);
    }

    public final void update(int first, int second) {
        this.first = first;
        this.second = second;
        this.repaint();
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.title, this.getWidth(), this.getHeight());
        for (int i = 0; i < this.items.length && i < 48; ++i) {
            int x = 4 + i % 8 * 30;
            int y = 31 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, this.items[i], x + 2, y + 1);
        }
        canvas.drawString(String.valueOf(this.first), 8, this.getHeight() - 40, 0xFFFFE080);
        canvas.drawString(String.valueOf(this.second), 128, this.getHeight() - 40, 0xFFFFE080);
        super.paintTo(canvas);
    }
}
