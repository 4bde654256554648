package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * The server-built service window (messages 2049 to 2058) that an NPC's talk (263) opens: a
 * title, a label, a grid of item slots laid out by the server, and a scale and mode for the
 * amounts shown. A press on a filled slot sends its u8 slot (1281); 关闭 hides it and sends 1283.
 */
public final class ServiceMenu extends BasePanel implements ActionListener {

    private final GameController controller;

    private String title = "";
    private String label = "";
    private int columns = 8;
    private int rows = 1;
    private int style;
    private int scale = 100;
    private int mode;
    private Item[] items = new Item[8];

    private Item hovered;

    ServiceMenu(GameController controller) {
        this.controller = controller;
        this.setSize(248, 200);
        this.setMovable(true);
        this.setVisible(false);
        // Below the top bar, right of the bag's place; 2051 may move it.
        this.setLocation(AttributePanel.WIDTH + 244, 40);
        this.add(ActionButton.create(2, "关闭", "close", this, this.getWidth() - 56, 6, 44, 19));
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /** The slot drawn at (x,y), or -1. */
    private int slotAt(int x, int y) {
        // Slots are 26 px squares on a 30 px pitch from (4,50). The x < 4 and y < 50 tests are
        // needed because the division truncates toward zero: x 1..3 would give column 0. Points in
        // the 4 px gaps give -1. (40,85) is column 1, row 1, slot columns + 1.
        int column = (x - 4) / 30;
        int slot = (y - 50) / 30 * this.columns + column;
        if (x < 4 || y < 50 || column >= this.columns || (x - 4) % 30 >= 26 || (y - 50) % 30 >= 26
                || slot >= this.items.length) {
            return -1;
        }
        return slot;
    }

    public final void actionPerformed(ActionEvent event) {
        if ("close".equals(event.getActionCommand())) {
            this.close();
            this.controller.getServer().sendClosePanel();
        }
    }

    protected final void processMouseEvent(MouseEvent event) {
        int slot = this.slotAt(event.getX(), event.getY());
        // An exit or a press hides the tooltip and forgets the hovered item, so the next motion
        // builds the tooltip again.
        if (event.getID() == MouseEvent.MOUSE_EXITED || event.getID() == MouseEvent.MOUSE_PRESSED) {
            this.hovered = null;
            this.showTooltip((Rectangle) null, null, 0, 0);
        }
        // A press on a filled slot is handled here and goes no further. Empty slots and misses
        // pass on to BasePanel.
        if (event.getID() == MouseEvent.MOUSE_PRESSED && slot >= 0 && this.items[slot] != null) {
            this.bringToFront();
            this.controller.getServer().sendOpenPanel(slot);
            return;
        }
        super.processMouseEvent(event);
    }

    /** The tooltip of the slot's item under the mouse, rebuilt when that item changes. */
    protected final void processMouseMotionEvent(MouseEvent event) {
        int slot = this.slotAt(event.getX(), event.getY());
        Item item = slot >= 0 ? this.items[slot] : null;
        // Items are compared by identity, so the tooltip is rebuilt only when a different Item is
        // under the mouse, not on every move.
        if (item != this.hovered) {
            this.hovered = item;
            ItemTooltip tooltip = null;
            if (item != null) {
                tooltip = ItemTooltip.shared();
                tooltip.setHero(this.controller.getPlayer());
                tooltip.setItem(item, false, false, 0, slot, false);
            }
            this.showTooltip((Rectangle) null, tooltip, event.getX(), event.getY());
        }
        super.processMouseMotionEvent(event);
    }

    public final void setLabel(String label) {
        this.label = label;
        this.repaint();
    }

    /** The slot grid: columns, rows and a style value. */
    public final void setLayout(int columns, int rows, int style) {
        // Counts below 1 are raised to 1, so the grid always has a slot and slotAt and paintTo
        // never divide by zero columns.
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        this.style = style;
        // A new layout discards every item, so items must be set after it.
        this.items = new Item[this.columns * this.rows];
        this.repaint();
    }

    public final void setPosition(int x, int y) {
        this.setLocation(x, y);
    }

    public final void setItem(int slot, Item item) {
        if (slot >= 0 && slot < this.items.length) {
            this.items[slot] = item;
            this.repaint();
        }
    }

    public final void setScale(int scale) {
        this.scale = scale;
        this.repaint();
    }

    public final void setMode(int mode) {
        this.mode = mode;
        this.repaint();
    }

    /** Empties the slots and shows the window. */
    public final void reset() {
        // The grid keeps its size; only the items are cleared.
        this.items = new Item[this.items.length];
        this.setVisible(true);
        this.bringToFront();
    }

    public final void setTitle(String title) {
        this.title = title;
        this.repaint();
    }

    public final void close() {
        this.setVisible(false);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.title, this.getWidth(), this.getHeight());
        GameContext.drawField(canvas, this.label, 8, 32, 0xFFFFFFFF);
        for (int i = 0; i < this.items.length; ++i) {
            int x = 4 + i % this.columns * 30;
            int y = 50 + i / this.columns * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, this.items[i], x + 2, y + 1);
        }
        // The scale shows only when mode is not 0; scale 150 draws "150%".
        if (this.mode != 0) {
            canvas.drawString(this.scale + "%", 8, this.getHeight() - 20, 0xFFFFE080);
        }
        super.paintTo(canvas);
    }
}
