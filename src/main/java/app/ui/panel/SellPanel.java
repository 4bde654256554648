package app.ui.panel;

import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.util.ObjectList;

/**
 * The items sold in this session, kept for buying back by index (messages 549 to 551, 576), and
 * the sale records the server lists (579: id, level and text).
 */
public final class SellPanel extends BasePanel {

    private Item[] sold = new Item[12];
    private Item recharge;
    private final ObjectList records = new ObjectList();

    SellPanel() {
        this.setSize(248, 200);
        this.setMovable(true);
        this.setVisible(false);
    }

    public final void add(int index, Item item) {
        if (index >= this.sold.length) {
            Item[] grown = new Item[index + 1];
            System.arraycopy(this.sold, 0, grown, 0, this.sold.length);
            this.sold = grown;
        }
        this.sold[index] = item;
        this.repaint();
    }

    public final void add(int id, int level, String text) {
        this.records.add(id + " " + level + " " + text);
        this.repaint();
    }

    /** Removes and returns the item at the index (null if none). */
    public final Item take(int index) {
        if (index < 0 || index >= this.sold.length) {
            return null;
        }
        Item item = this.sold[index];
        this.sold[index] = null;
        this.repaint();
        return item;
    }

    public final void remove(int index) {
        this.take(index);
    }

    /** Drops every sold item the server no longer keeps; {@code recharge} is the offered refill. */
    public final void sync(boolean[] remains, Item recharge) {
        for (int i = 0; i < this.sold.length; ++i) {
            if (i >= remains.length || !remains[i]) {
                this.sold[i] = null;
            }
        }
        this.recharge = recharge;
        this.repaint();
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "回购", this.getWidth(), this.getHeight());
        for (int i = 0; i < this.sold.length; ++i) {
            int x = 4 + i % 8 * 30;
            int y = 31 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, this.sold[i], x + 2, y + 1);
        }
        if (this.recharge != null) {
            GameContext.drawSlot(canvas, 4, 150);
            GameContext.drawItem(canvas, this.recharge, 6, 151);
        }
        for (int i = 0, n = this.records.size(); i < n && i < 2; ++i) {
            canvas.drawString((String) this.records.get(n - 1 - i), 40, 152 + i * 16, 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }
}
