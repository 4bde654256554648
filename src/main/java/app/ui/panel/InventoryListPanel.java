package app.ui.panel;

import app.equipment.Inventory;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;

/**
 * The list behind GameController.getInventoryPanel (not the bag): one row per entry (id and name).
 * Message 533 adds or replaces an entry, 534 removes one by id, 258 removes the row at an index.
 */
public final class InventoryListPanel extends BasePanel {

    public InventoryListPanel() {
        this.setSize(200, 260);
        this.setMovable(true);
        this.setVisible(false);
    }

    public final void setInventory(Inventory inventory) {
        // Any row with the same id is removed first, which makes 533 a replace. The new row goes
        // to the end, not into the old row's position.
        this.removeInventoryItem(inventory.id);
        Widget row = new Widget();
        row.setUserData(inventory);
        row.setIcon(new TextLabel(inventory.name, 0xFFFFFFFF));
        this.add(row);
        this.layoutRows();
    }

    public final void removeInventoryItem(int id) {
        // The loop walks backwards because remove(i) lays out the rows again and must not skip the
        // next child. Every child's user data must be an Inventory, or the cast throws.
        for (int i = this.getComponentCount() - 1; i >= 0; --i) {
            if (((Inventory) this.getChild(i).getUserData()).id == id) {
                this.remove(i);
            }
        }
    }

    /**
     * Every removal by index, 258's and the one above included, closes the gap by laying out the
     * rows again.
     */
    public final void remove(int index) {
        super.remove(index);
        this.layoutRows();
    }

    private void layoutRows() {
        for (int i = 0; i < this.getComponentCount(); ++i) {
            // Row i sits at y 34 + 18i: row 0 at 34, row 3 at 88.
            this.getChild(i).setBounds(8, 34 + i * 18, this.getWidth() - 16, 18);
        }
        this.repaint();
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "列表", this.getWidth(), this.getHeight());
        super.paintTo(canvas);
    }
}
