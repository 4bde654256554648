package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TextLabel;
import app.ui.TooltipSource;
import app.util.PacketBuffer;
import game.EquipmentEnhancementClient;
import game.GemClient;
import game.MagicTreasureClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

/**
 * The forge (装备强化), opened by the server (message 2059) after the talk to its NPC. Slot 0
 * holds the equipment, slots 1 to 20 the materials (天晶石, 祈祷宝石 and others), each a copy of
 * the bag stack dragged onto the window. Mode 0 raises the equipment's "+N", mode 1 refines.
 * 强化 sends the attempt; the server takes the materials from the bag and answers with the
 * result (2060), after which EquipmentEnhancementClient counts the forge's copies down.
 */
public final class ForgePanel extends BasePanel implements ActionListener, Renderable {

    public GameController root;
    public Item[] slots = new Item[21];
    public int mode;
    /** The bag slot each forge slot's stack was copied from. */
    private final int[] bagSlots = new int[21];
    private String message = "";

    ForgePanel(GameController root) {
        this.root = root;
        this.setBounds(0, 40, 290, 288);
        this.setMovable(true);
        this.setVisible(false);
        CloseButton close = new CloseButton();
        close.setBounds(this.getWidth() - 23, 7, 15, 15);
        this.add(close);
        this.add(ActionButton.create(1, "强化", "ok", this, 105, 254, 80, 24));
        EquipmentEnhancementClient.installAutomationControls(this);
    }

    /** Message 2059: the forge opens empty in the mode, with the bag beside it. */
    public final void open(int mode) {
        this.mode = mode;
        // Only the slots are cleared. bagSlots keeps its old values, which are read only where a
        // slot holds an item.
        Arrays.fill(this.slots, null);
        this.message = "";
        EquipmentEnhancementClient.onForgeModeOpened(this, mode);
        this.setVisible(true);
        this.bringToFront();
        InventoryPanel bag = this.root.getContext().getInventory();
        // The bag is moved to the forge's right edge, x 290, so the two show side by side.
        bag.setLocation(this.getWidth(), 40);
        bag.setVisible(true);
    }

    /**
     * Message 2060 (this project's choice, as is 2059's u8 mode): str the result's text, then i8
     * the type of the equipment after the attempt (-1: it was destroyed) and that item.
     */
    public final void readResult(PacketBuffer buf) {
        String text = buf.readString();
        Item item = Item.create(buf.readByte());
        // When no item comes back, nothing more is read for it and slot 0 becomes empty.
        if (item != null) {
            item.readFrom(buf);
            GemClient.readFullNetwork(item, buf);
        }
        // The level is read before slot 0 is replaced, so onForgeResult can compare the old item
        // with the new one.
        int before = this.slots[0] == null ? 0 : EquipmentEnhancementClient.level(this.slots[0].name);
        this.slots[0] = item;
        this.say(text);
        EquipmentEnhancementClient.onForgeResult(this, before);
    }

    public final void say(String text) {
        this.message = text;
        this.repaint();
    }

    /**
     * Copies the bag stack of the slot in: equipment (types 1 to 3) into slot 0, anything else into
     * the first free material slot; false when it is in already or there is no room.
     */
    public final boolean putIn(int bagSlot) {
        Item item = this.root.getPlayer().equipment.items[bagSlot];
        // An empty bag slot gives slots.length, which fails the room check below before item is
        // used. Equipment always goes to slot 0 and replaces what is there; other goods start at
        // slot 1 and move to the first free one.
        int slot = item == null ? this.slots.length : item.kind <= 3 ? 0 : 1;
        while (slot > 0 && slot < this.slots.length && this.slots[slot] != null) {
            ++slot;
        }
        for (int i = 0; i < this.slots.length; ++i) {
            // A bag stack already in the forge is refused, so one stack is never listed twice in
            // the attempt.
            if (this.slots[i] != null && this.bagSlots[i] == bagSlot) {
                return false;
            }
        }
        if (slot >= this.slots.length) {
            return false;
        }
        this.slots[slot] = Item.create(item.kind);
        this.slots[slot].copyFrom(item);
        this.bagSlots[slot] = bagSlot;
        this.repaint();
        return true;
    }

    /** A stack dragged from the own bag goes in (putIn); anything else is refused. */
    public final void acceptDrop(TooltipSource source, int x, int y) {
        InventoryPanel bag = source instanceof InventoryPanel ? (InventoryPanel) source : null;
        if (bag != null && bag.ownBag && bag.selectedSlot >= 0 && bag.selectedSlot < InventoryPanel.BAG_SLOTS
                && this.putIn(bag.selectedSlot)) {
            source.onDragAccepted();
        } else {
            source.onDragDiscarded();
        }
    }

    /**
     * "ok" (强化) and "automatic" (the automatic run) send the attempt, 2059 and 2060: u8 mode, the
     * bag slot of each of the 21 forge slots (i8, -1 for an empty one), then i32 the goods id of a
     * magic treasure in the forge, whose level is not in its id (0: none); this project's choice.
     */
    public final void actionPerformed(ActionEvent event) {
        // The automation may swallow the action before anything is built or sent.
        if (EquipmentEnhancementClient.shouldBlockForgeAction(this, event)) {
            return;
        }
        // 26 bytes: 1 for the mode, 21 for the slots and 4 for the treasure id.
        PacketBuffer buf = new PacketBuffer(26);
        buf.writeByte(this.mode);
        for (int i = 0; i < this.slots.length; ++i) {
            // An empty slot sends -1 whatever bagSlots still holds.
            buf.writeByte(this.slots[i] == null ? -1 : this.bagSlots[i]);
        }
        buf.writeInt(MagicTreasureClient.findForgeTreasureId(this));
        // Any command other than "ok" goes out as 2060.
        this.root.getServer().sendPacket("ok".equals(event.getActionCommand()) ? 2059 : 2060, buf);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.mode == 0 ? "装备强化" : "装备精炼", this.getWidth(), this.getHeight());
        GameContext.drawSlot(canvas, 132, 36);
        GameContext.drawItem(canvas, this.slots[0], 134, 37);
        if (this.slots[0] != null) {
            canvas.drawString(this.slots[0].name, (this.getWidth() - TextLabel.measureText(this.slots[0].name)) / 2, 66, 0xFFFFFFFF);
        }
        for (int i = 1; i < this.slots.length; ++i) {
            int x = 25 + (i - 1) % 8 * 30;
            // Materials go 8 to a row: slot 20 sits at (115, 146).
            int y = 86 + (i - 1) / 8 * 30;
            GameContext.drawSlot(canvas, x, y);
            GameContext.drawItem(canvas, this.slots[i], x + 2, y + 1);
        }
        // Two lines of at most 22 characters.
        int cut = Math.min(22, this.message.length());
        // A message of up to 22 characters leaves the second line empty; longer text puts all the
        // rest on the second line.
        canvas.drawString(this.message.substring(0, cut), 16, 182, 0xFFFFE080);
        canvas.drawString(this.message.substring(cut), 16, 200, 0xFFFFE080);
        super.paintTo(canvas);
    }
}
