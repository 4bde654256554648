package app.ui.panel;

import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.util.ObjectList;

/**
 * The NPC store window: the goods on sale (messages 570, 571) and the items sold to it, which can
 * be bought back by their repurchase index (messages 549, 550).
 */
public final class StorePanel extends BasePanel {

    private final ObjectList goods = new ObjectList();
    private final Item[] repurchase = new Item[12];

    StorePanel() {
        this.setSize(248, 300);
        this.setMovable(true);
        this.setVisible(false);
    }

    public final void clear() {
        this.goods.clear();
        this.repaint();
    }

    public final void addItem(Item item) {
        this.goods.add(item);
        this.repaint();
    }

    public final void add(int index, Item item) {
        if (index >= 0 && index < this.repurchase.length) {
            this.repurchase[index] = item;
            this.repaint();
        }
    }

    public final Item get(int index) {
        return index >= 0 && index < this.repurchase.length ? this.repurchase[index] : null;
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "商店", this.getWidth(), this.getHeight());
        for (int i = 0, n = this.goods.size(); i < n && i < 48; ++i) {
            int x = 4 + i % 8 * 30;
            int y = 31 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, (Item) this.goods.get(i), x + 2, y + 1);
        }
        for (int i = 0; i < this.repurchase.length; ++i) {
            int x = 4 + i % 8 * 30;
            int y = 220 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, this.repurchase[i], x + 2, y + 1);
        }
        super.paintTo(canvas);
    }
}
