package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TooltipSource;
import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * The player's warehouse window: the items of GameController.getStore(), 8 per row; 539 (the
 * whole warehouse) opens it. A bag item dropped on a slot is stored there once confirmed
 * (yesMoveToStore; the bag sends 540, whose reply stores it); a press on a stored item takes it
 * out to the first empty bag slot (541, whose reply takes it out).
 */
public final class DepotPanel extends BasePanel implements Renderable, ActionListener {

    private final GameController controller;
    /** The slot a bag item was dropped on, for the bag's yesMoveToStore. */
    int target;

    DepotPanel(GameController controller) {
        this.controller = controller;
        this.setSize(248, 341);
        this.setMovable(true);
        this.setVisible(false);
        // Right of the bag's place, where the store window opens.
        this.setLocation(AttributePanel.WIDTH + 244, 40);
        this.add(ActionButton.create(2, "关闭", "close", this, this.getWidth() - 56, 6, 44, 19));
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    /** Message 539: the warehouse was read; it is shown. */
    public final void open() {
        this.setVisible(true);
        this.bringToFront();
        this.refresh();
    }

    public final void refresh() {
        super.refresh();
        this.repaint();
    }

    /** The slot drawn at (x,y), or -1. */
    private int slotAt(int x, int y) {
        // Example: a point at (65, 70) gives (39 / 30) * 8 + 61 / 30 = 8 + 2, slot 10. Columns are
        // 30 pixels wide from x 4 and rows 30 high from y 31, 8 slots to a row.
        int slot = (y - 31) / 30 * 8 + (x - 4) / 30;
        // The lower bounds are tested on x and y, not on the slot, because integer division rounds
        // toward zero: x 1 would still give column 0. Rows past the last are cut off by the
        // store's slot count.
        return x >= 4 && y >= 31 && x < 244 && slot < this.controller.getStore().items.slots.length ? slot : -1;
    }

    public final void actionPerformed(ActionEvent event) {
        // The close button is the only listener source, so any action hides the window.
        this.setVisible(false);
    }

    public final void acceptDrop(TooltipSource source, int x, int y) {
        // Drop points come in the parent's coordinates, and subtracting this window's origin makes
        // them local as slotAt expects. The slot is kept until the confirmation answers.
        this.target = this.slotAt(x - this.getX(), y - this.getY());
        if (source == this.controller.getContext().getInventory() && this.target >= 0) {
            ((InventoryPanel) source).confirm("确定要存入仓库", "yesMoveToStore");
        } else {
            source.onDragDiscarded();
        }
    }

    protected final void processMouseEvent(MouseEvent event) {
        int slot = this.slotAt(event.getX(), event.getY());
        Item[] bag = this.controller.getPlayer().equipment.items;
        // A press on a stored item is consumed here, even when nothing is sent, so the base panel
        // never receives it.
        if (event.getID() == MouseEvent.MOUSE_PRESSED && slot >= 0 && this.controller.getStore().items.slots[slot] != null) {
            this.bringToFront();
            // The bag slot is this project's choice: the code shows only that 541 carries one.
            for (int i = 0; i < InventoryPanel.BAG_SLOTS; ++i) {
                if (bag[i] == null) {
                    this.controller.getServer().sendStoreMove(slot, i);
                    return;
                }
            }
            // With every bag slot taken, nothing is sent.
            return;
        }
        super.processMouseEvent(event);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "仓库", this.getWidth(), this.getHeight());
        Item[] slots = this.controller.getStore().items.slots;
        // At most 80 slots, 10 rows, are drawn; slot 79 sits at (214, 301), inside the 341-pixel
        // height.
        for (int i = 0; i < slots.length && i < 80; ++i) {
            int x = 4 + i % 8 * 30;
            int y = 31 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            if (slots[i] != null) {
                GameContext.drawItem(canvas, slots[i], x + 2, y + 1);
            }
        }
        super.paintTo(canvas);
    }
}
