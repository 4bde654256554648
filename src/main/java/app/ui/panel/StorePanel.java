package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.util.ObjectList;
import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * The NPC store window: the goods on sale (570 opens it empty, 571 adds one) and the items sold
 * to it, which can be bought back by their repurchase index (messages 549, 550). A press on a
 * good buys it (1281, its u8 index: the buy request ShopBulkPurchaseClient sends with an amount);
 * 出售 opens the sell window.
 */
public final class StorePanel extends BasePanel implements ActionListener {

    private final GameController controller;
    private final ObjectList goods = new ObjectList();
    /**
     * Twelve repurchase slots. Indices outside 0 to 11 are ignored on add, and read as null.
     */
    private final Item[] repurchase = new Item[12];

    StorePanel(GameController controller) {
        this.controller = controller;
        this.setSize(248, 300);
        this.setMovable(true);
        this.setVisible(false);
        // Right of the bag's place, so bag items can be dragged to the sell window below it.
        this.setLocation(AttributePanel.WIDTH + 244, 40);
        this.add(ActionButton.create(2, "出售", "sell", this, 6, 6, 44, 19));
        this.add(ActionButton.create(2, "关闭", "close", this, this.getWidth() - 56, 6, 44, 19));
        // Lets presses on the goods grid reach processMouseEvent.
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    /** Message 570: a new goods list; the store opens with it empty. */
    public final void clear() {
        this.goods.clear();
        this.setVisible(true);
        this.bringToFront();
        this.repaint();
    }

    public final void actionPerformed(ActionEvent event) {
        if ("close".equals(event.getActionCommand())) {
            this.setVisible(false);
        } else {
            // Any command but close comes from the 出售 button.
            this.controller.getContext().getSellPanel().open();
        }
    }

    protected final void processMouseEvent(MouseEvent event) {
        // The grid starts at 4, 31, with 30 px cells and 8 per row. A press at 68, 95 gives 64, 64
        // and index 2 * 8 + 2 = 18.
        int x = event.getX() - 4;
        int y = event.getY() - 31;
        int index = y / 30 * 8 + x / 30;
        // x and y are checked apart from the index because division truncates toward zero: x -10
        // still gives column 0. The 240 by 180 box holds 8 by 6 cells, the 48 goods drawn.
        if (event.getID() == MouseEvent.MOUSE_PRESSED && x >= 0 && y >= 0 && x < 240 && y < 180
                && index < this.goods.size()) {
            this.bringToFront();
            this.controller.getServer().sendOpenPanel(index);
            return;
        }
        super.processMouseEvent(event);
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
        // Only the first 48 goods are drawn, the cells the press test accepts.
        for (int i = 0, n = this.goods.size(); i < n && i < 48; ++i) {
            int x = 4 + i % 8 * 30;
            int y = 31 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, (Item) this.goods.get(i), x + 2, y + 1);
        }
        for (int i = 0; i < this.repurchase.length; ++i) {
            int x = 4 + i % 8 * 30;
            // Repurchase rows sit at 220 and 250, below the goods grid, which ends at 211.
            int y = 220 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, this.repurchase[i], x + 2, y + 1);
        }
        super.paintTo(canvas);
    }
}
