/*
 * Draws the hero's personal-shop items as a grid of slots in a movable window that starts hidden;
 * the items are read from the player on every paint, and clear drops the selection and repaints.
 */
package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;

/** The player's personal shop: the items of equipment.personalShop. */
public final class PersonalShopPanel extends BasePanel {

    private final GameController controller;
    private Item selected;

    PersonalShopPanel(GameController controller) {
        this.controller = controller;
        this.setSize(248, 220);
        this.setMovable(true);
        this.setVisible(false);
    }

    /** Drops the selection (its item may have been sold). */
    public final void clear() {
        this.selected = null;
        this.repaint();
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "个人商店", this.getWidth(), this.getHeight());
        Item[] items = this.controller.getPlayer().equipment.personalShop;
        // At most 48 items are drawn, six rows of eight; a null array draws only the window frame.
        for (int i = 0; items != null && i < items.length && i < 48; ++i) {
            // Slot i sits at column i % 8 and row i / 8, 30 pixels apart; for example, i = 9 gives
            // x = 34 and y = 61.
            int x = 4 + i % 8 * 30;
            int y = 31 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, items[i], x + 2, y + 1);
        }
        super.paintTo(canvas);
    }
}
