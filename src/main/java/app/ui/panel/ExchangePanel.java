package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TooltipSource;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * The exchange window of messages 1281 to 1285: a titled list of item slots with two amounts
 * (1281 opens it, 1283/1284 set and empty a slot, 1285 changes the amounts, 1282 closes it).
 * A bag item dropped on it is put in (556), 放入金币 puts money in (2571), and 确认, 取消 and 关闭
 * send 2570.
 */
public final class ExchangePanel extends BasePanel implements Renderable, ActionListener {

    private final GameController controller;
    private int id;
    private String title = "";
    private int first;
    private int second;
    private Item[] items = new Item[0];

    ExchangePanel(GameController controller) {
        this.controller = controller;
        this.setSize(248, 270);
        // Right of the bag, as the other windows that take bag items.
        this.setLocation(AttributePanel.WIDTH + 244, 40);
        this.setMovable(true);
        int y = this.getHeight() - 25;
        this.add(ActionButton.create(2, "放入金币", "gold", this, 6, y, 64, 19));
        this.add(ActionButton.create(2, "确认", "confirm", this, 92, y, 44, 19));
        this.add(ActionButton.create(2, "取消", "cancel", this, 142, y, 44, 19));
        this.add(ActionButton.create(2, "关闭", "close", this, 198, y, 44, 19));
        this.setVisible(false);
    }

    public final void open(int id, String title, int first, int second, Item[] items) {
        this.id = id;
        this.title = title;
        this.first = first;
        this.second = second;
        // The caller's array is kept as given: setItem and removeItem write into it, and its
        // length bounds the slots.
        this.items = items;
        this.setVisible(true);
        this.bringToFront();
        this.repaint();
    }

    public final void setItem(int slot, Item item) {
        // A slot outside the current array is ignored, and that covers every slot before the first
        // 1281, while the array is still empty.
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

    /**
     * A good dragged from the own bag is put in: 556, u8 bag slot, i32 its count, i32 this
     * window's id from 1281 (the two i32 are this project's choice; the code shows only the
     * layout).
     */
    public final void acceptDrop(TooltipSource source, int x, int y) {
        InventoryPanel bag = this.controller.getContext().getInventory();
        // Only a stack from the player's own bag, within its BAG_SLOTS slots, is offered; anything
        // else is turned back.
        if (source == bag && bag.ownBag && bag.selectedItem != null && bag.selectedSlot < InventoryPanel.BAG_SLOTS) {
            this.controller.getServer().sendTradeOffer(bag.selectedSlot, bag.selectedItem.count, this.id);
            source.onDragAccepted();
        } else {
            source.onDragDiscarded();
        }
    }

    /**
     * 放入金币 asks for the amount and sends it (2571, i32). 确认, 取消 and 关闭 send 2570 with the
     * button's command, "confirm", "cancel" or "close" (the string is this project's choice);
     * 关闭 also hides the window. The prompt's 取消 sends nothing.
     */
    public final void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if ("gold".equals(command)) {
            this.controller.getPrompt().open("放入金币数额", "goldAmount", this);
        } else if ("goldAmount".equals(command)) {
            try {
                // The text is trimmed first. Text that isn't a whole number in int range sends
                // nothing and shows a notice instead.
                this.controller.getServer().sendTradeGold(Integer.parseInt(this.controller.getPrompt().getText().trim()));
            } catch (NumberFormatException e) {
                this.controller.getNotifier().show("请输入数字", -65536);
            }
        } else if (event.getSource() != this.controller.getPrompt()) {
            // Any other command comes from the three buttons and is sent as it is.
            this.controller.getServer().sendTradeCancel(command);
            if ("close".equals(command)) {
                this.setVisible(false);
            }
        }
    }

    /** A good under the pointer shows its tooltip. */
    protected final void processMouseMotionEvent(MouseEvent event) {
        int x = event.getX() - 4;
        int y = event.getY() - 31;
        int i = y / 30 * 8 + x / 30;
        // Example: a pointer at (95, 70) gives x 91 and y 39, so i = 1 * 8 + 3 = 11. Only the
        // first 48 slots, the ones drawn, show a tooltip.
        if (x >= 0 && x < 240 && y >= 0 && i < Math.min(48, this.items.length) && this.items[i] != null) {
            ItemTooltip tooltip = ItemTooltip.shared();
            tooltip.setItem(this.items[i], false, false, 0, 0, false);
            this.showTooltip(null, tooltip, event.getX(), event.getY());
        } else {
            // Cleared off a good so the last tooltip doesn't stay on screen.
            this.showTooltip((Rectangle) null, (Paintable) null, 0, 0);
        }
        super.processMouseMotionEvent(event);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.title, this.getWidth(), this.getHeight());
        for (int i = 0; i < this.items.length && i < 48; ++i) {
            int x = 4 + i % 8 * 30;
            int y = 31 + i / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            // An empty slot draws only its frame, since drawItem does nothing for null.
            GameContext.drawItem(canvas, this.items[i], x + 2, y + 1);
        }
        // The two amounts of 1281/1285: which side each is, is this project's choice.
        canvas.drawString("我方金币：" + this.first, 8, this.getHeight() - 46, 0xFFFFE080);
        // Both amounts sit 46 pixels above the bottom, just above the button row at height - 25.
        canvas.drawString("对方金币：" + this.second, 128, this.getHeight() - 46, 0xFFFFE080);
        super.paintTo(canvas);
    }
}
