package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TooltipSource;
import app.util.ObjectList;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The sell window, opened by the store's 出售: the items sold in this session, kept for buying
 * back by index (messages 549 to 551, 576), and the sale records the server lists (579: id,
 * level and text). A bag item dropped on it is sold once confirmed (the bag sends 1282). The
 * buy-back request is not shown by the code.
 */
public final class SellPanel extends BasePanel implements Renderable, ActionListener {

    private final GameController controller;

    /**
     * There are 12 slots at first. add grows the array when the server names a higher index, and
     * it never shrinks.
     */
    private Item[] sold = new Item[12];
    private Item recharge;
    private final ObjectList records = new ObjectList();

    SellPanel(GameController controller) {
        this.controller = controller;
        this.setSize(248, 200);
        this.setMovable(true);
        this.setVisible(false);
        // Under the store window.
        this.setLocation(AttributePanel.WIDTH + 244, 340);
        this.add(ActionButton.create(2, "关闭", "close", this, this.getWidth() - 56, 6, 44, 19));
    }

    /** Shows the window and asks for its data (551, answered by 551). */
    public final void open() {
        this.setVisible(true);
        this.bringToFront();
        this.controller.getServer().sendSync();
    }

    public final void actionPerformed(ActionEvent event) {
        this.setVisible(false);
    }

    /** A bag item asks before it is sold (yesSell; the bag sends the sale). */
    public final void acceptDrop(TooltipSource source, int x, int y) {
        // Only items dragged from the bag are offered for sale; a drag from any other source is
        // discarded.
        if (source == this.controller.getContext().getInventory()) {
            ((InventoryPanel) source).confirm("确定要出售", "yesSell");
        } else {
            source.onDragDiscarded();
        }
    }

    public final void add(int index, Item item) {
        if (index >= this.sold.length) {
            // The array grows to exactly index + 1; index 15 on 12 slots gives 16. The index must
            // not be negative.
            Item[] grown = new Item[index + 1];
            System.arraycopy(this.sold, 0, grown, 0, this.sold.length);
            this.sold = grown;
        }
        this.sold[index] = item;
        this.repaint();
    }

    public final void add(int id, int level, String text) {
        // Each record is kept as one "id level text" string.
        this.records.add(id + " " + level + " " + text);
        this.repaint();
    }

    /** Removes and returns the item at the index (null if none). */
    public final Item take(int index) {
        // An index out of range returns null instead of throwing.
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
            // A slot past the end of remains counts as no longer kept.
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
            // Eight slots per row on a 30 px pitch; slot 9 is drawn at (34, 61).
            int x = 4 + i % 8 * 30;
            int y = 31 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, this.sold[i], x + 2, y + 1);
        }
        if (this.recharge != null) {
            GameContext.drawSlot(canvas, 4, 150);
            GameContext.drawItem(canvas, this.recharge, 6, 151);
        }
        // Only the two newest records are drawn, the newest first at y 152.
        for (int i = 0, n = this.records.size(); i < n && i < 2; ++i) {
            canvas.drawString((String) this.records.get(n - 1 - i), 40, 152 + i * 16, 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }
}
