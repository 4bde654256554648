package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;

/** The player's warehouse window: the items of GameController.getStore(), 8 per row. */
public final class DepotPanel extends BasePanel {

    private final GameController controller;

    DepotPanel(GameController controller) {
        this.controller = controller;
        this.setSize(248, 341);
        this.setMovable(true);
        this.setVisible(false);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "仓库", this.getWidth(), this.getHeight());
        Item[] slots = this.controller.getStore().items.slots;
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
