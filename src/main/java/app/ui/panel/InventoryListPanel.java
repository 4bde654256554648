package app.ui.panel;

import app.equipment.Inventory;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.util.ObjectList;

/**
 * The list behind GameController.getInventoryPanel (not the bag): message 533 adds or replaces an
 * entry (id and name), 534 removes one by id.
 */
public final class InventoryListPanel extends BasePanel {

    private final ObjectList entries = new ObjectList();

    public InventoryListPanel() {
        this.setSize(200, 260);
        this.setMovable(true);
        this.setVisible(false);
    }

    public final void setInventory(Inventory inventory) {
        this.removeInventoryItem(inventory.id);
        this.entries.add(inventory);
        this.repaint();
    }

    public final void removeInventoryItem(int id) {
        ObjectList kept = new ObjectList();
        for (int i = 0, n = this.entries.size(); i < n; ++i) {
            Inventory entry = (Inventory) this.entries.get(i);
            if (entry.id != id) {
                kept.add(entry);
            }
        }
        this.entries.clear();
        for (int i = 0, n = kept.size(); i < n; ++i) {
            this.entries.add(kept.get(i));
        }
        this.repaint();
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "列表", this.getWidth(), this.getHeight());
        for (int i = 0, n = this.entries.size(); i < n && i < 12; ++i) {
            GameContext.drawField(canvas, ((Inventory) this.entries.get(i)).name, 8, 34 + i * 18, 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }
}
