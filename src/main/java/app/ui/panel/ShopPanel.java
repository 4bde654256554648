package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.util.PacketBuffer;
import game.GemClient;
import game.ShopBulkPurchaseClient;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * The mall shop window (TopBarPanel "shop:" commands send 2561 with the shop id; the 2561 reply
 * fills it). A click selects a slot; "购买" buys one of the selected goods (1281, slot byte), and
 * ShopBulkPurchaseClient adds the bulk button. Fields c/l/m are read by ShopBulkPurchaseClient.
 */
public final class ShopPanel extends BasePanel implements ActionListener {


    /** The game root. */
    final GameController c;
    /** The goods, 8 per row. */
    Item[] l = new Item[0];
    /** The selected slot, -1 for none. */
    int m = -1;

    ShopPanel(GameController controller) {
        this.c = controller;
        this.setSize(232, 341);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.setVisible(false);
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        CloseButton close = new CloseButton();
        close.setBounds(this.getWidth() - 23, 7, 15, 15);
        this.add(close);
        this.add(ActionButton.create(2, "购买", "buy", this, 176, 316, 50, 19));
        ShopBulkPurchaseClient.install(this);
    }

    /**
     * The 2561 reply. Guess: an unsigned-byte count, then each item as the store goods of 571
     * (int kind, Item.readFrom, GemClient.readFullNetwork).
     */
    public final void readFrom(PacketBuffer buf) {
        // The count is one unsigned byte, so a reply holds at most 255 goods. Each reply replaces
        // the whole list and clears the selection.
        Item[] goods = new Item[buf.readUnsignedByte()];
        for (int i = 0; i < goods.length; i++) {
            Item item = Item.create(buf.readInt());
            item.readFrom(buf);
            GemClient.readFullNetwork(item, buf);
            goods[i] = item;
        }
        this.l = goods;
        this.m = -1;
        this.setVisible(true);
        this.bringToFront();
        this.repaint();
    }

    public final void actionPerformed(ActionEvent event) {
        // The bulk purchase handler sees every action before the buy check.
        if (ShopBulkPurchaseClient.handleAction(this, event)) {
            return;
        }
        if ("buy".equals(event.getActionCommand())) {
            // A purchase needs a selected, filled slot in range; otherwise a notice shows and
            // nothing is sent.
            if (this.m < 0 || this.m >= this.l.length || this.l[this.m] == null) {
                this.c.getNotifier().show("你还没有选定物品！", -65536);
                return;
            }
            this.c.getServer().sendOpenPanel(this.m);
        }
    }

    protected void processMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            // The pitch is 28 px with 26 px slots, and clicks in the gaps still select. The x >= 4
            // and y >= 31 tests are needed because the division truncates toward zero. (60,70) is
            // column 2, row 1, slot 10.
            int col = (event.getX() - 4) / 28;
            int row = (event.getY() - 31) / 28;
            if (event.getX() >= 4 && event.getY() >= 31 && col < 8) {
                int slot = row * 8 + col;
                if (slot < this.l.length) {
                    this.m = slot;
                    this.repaint();
                }
            }
        }
        super.processMouseEvent(event);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "商城", this.getWidth(), this.getHeight());
        // At most the first 80 goods, ten rows, are drawn.
        for (int i = 0; i < this.l.length && i < 80; ++i) {
            int x = 4 + i % 8 * 28;
            int y = 31 + i / 8 * 28;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, this.l[i], x + 2, y + 1);
            if (i == this.m) {
                canvas.drawFrame(x, y, 26, 26, 0xFFFFFF00);
            }
        }
        super.paintTo(canvas);
    }
}
