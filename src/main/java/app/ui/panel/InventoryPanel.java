package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.equipment.PlayerEquipment;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TooltipSource;
import app.util.PacketBuffer;
import game.ChatEquipmentLinkClient;
import game.ClientQuickAccess;
import game.InventoryModalLock;
import game.InventoryRechargeButtonPolicy;
import game.InventorySorter;
import game.PetButtonHandler;
import game.PetTokenDiscardPolicy;
import game.RecycleInventoryView;
import game.ScoreClient;
import game.StallButtonHandler;
import game.WingClient;
import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * The bag window: the worn equipment at the top and the 96 bag slots below it. A press on an item
 * selects it and starts a drag; the selection (item and slot) is what drop targets receive.
 * Equipment slots report their slot codes 10001 to 10011, bag slots their index.
 */
public final class InventoryPanel extends BasePanel implements TooltipSource, Renderable, ActionListener {


    public static final int BAG_SLOTS = 96;
    private static final int COLUMNS = 8;
    private static final int PITCH = 28;
    private static final int BAG_X = 10;
    private static final int BAG_Y = 300;

    /**
     * Top-left corners of the equipment slots, in the order of their codes 10001 to 10011. Body
     * armour 120,85, helmet 120,51 and necklace 90,85 are fixed (EquipmentSlotAlignTest); the
     * others keep clear of the slots the feature clients draw: aura 41,50, title 41,84, wing
     * 169,84, avatar frame 4,137, mount 4,171, treasures at y 202.
     */
    private static final int[][] EQUIPMENT_CELLS = {
        {180, 51},  // 10001 fashion
        {180, 119}, // 10002 weapon
        {120, 85},  // 10003 body armour
        {120, 51},  // 10004 helmet
        {120, 119}, // 10005 boots
        {150, 119}, // 10006 shield
        {90, 51},   // 10007 left ear ring
        {150, 51},  // 10008 right ear ring
        {90, 85},   // 10009 necklace
        {60, 119},  // 10010 left ring
        {90, 119},  // 10011 right ring
    };

    public GameController root;
    /** The equipment shown: the player's own, or another player's when viewing it. */
    public PlayerEquipment equipment;
    /** True while the panel shows the player's own bag. */
    public boolean ownBag;
    /** Top-left corner of each bag slot. */
    public int[][] cells;
    public Item selectedItem;
    public int selectedSlot = -1;

    private final SlotContent dragIcon = new SlotContent();

    public InventoryPanel(GameController root) {
        this.root = root;
        this.equipment = root.getPlayer().equipment;
        this.ownBag = true;
        this.cells = new int[BAG_SLOTS][2];
        for (int i = 0; i < BAG_SLOTS; ++i) {
            // Slots fill row by row, 8 to a row, 28 px apart. Slot 9 is at x 10 + 28 = 38 and y
            // 300 + 28 = 328.
            this.cells[i][0] = BAG_X + i % COLUMNS * PITCH;
            this.cells[i][1] = BAG_Y + i / COLUMNS * PITCH;
        }
        // The width is 10 * 2 + 8 * 28 = 244. The height is 300 + 12 * 28 + 10 = 646.
        this.setSize(BAG_X * 2 + COLUMNS * PITCH, BAG_Y + BAG_SLOTS / COLUMNS * PITCH + 10);
        this.setMovable(true);
        this.setVisible(false);
        // Below the top bar and right of the left-hand window, as RecyclePanel and
        // ConsignmentPanel place the bag beside their own.
        this.setLocation(AttributePanel.WIDTH, 40);
        this.add(ActionButton.create(2, "关闭", "close", this, this.getWidth() - 56, 6, 44, 19));
        // The button row sits between the character score and the bag, below the treasure slots.
        this.add(ActionButton.create(2, "整理", "sort", new InventorySorter(this), 10, 270, 52, 20));
        this.add(ActionButton.create(2, "摆摊", "stall", new StallButtonHandler(this), 68, 270, 52, 20));
        this.add(ActionButton.create(2, "宠物", "pet", new PetButtonHandler(this), 126, 270, 52, 20));
        this.add(InventoryRechargeButtonPolicy.suppress(this,
                ActionButton.create(2, "充值", "gotoPay", this, 184, 270, 52, 20)));
        // Enabling these events lets processMouseEvent and processMouseMotionEvent below receive
        // them even with no listener registered.
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    private String title = "背包";

    /** Message 282: shows another player's equipment under his name. */
    public final void show(String name, PlayerEquipment equipment) {
        this.title = name;
        this.equipment = equipment;
        this.ownBag = false;
        // The selection is cleared so that a drag from the previous bag cannot carry over into
        // another player's equipment.
        this.clearSelection();
        this.setVisible(true);
        this.bringToFront();
    }

    private static Item equipped(PlayerEquipment equipment, int index) {
        switch (index) {
        case 0: return equipment.badge;
        case 1: return equipment.pet;
        case 2: return equipment.primaryWeapon;
        case 3: return equipment.secondaryWeapon;
        case 4: return equipment.tertiaryWeapon;
        case 5: return equipment.quaternaryWeapon;
        case 6: return equipment.helmet;
        case 7: return equipment.chestplate;
        case 8: return equipment.gloves;
        case 9: return equipment.boots;
        default: return equipment.cape;
        }
    }

    /**
     * Finds the slot under (x,y), inside the slot's border: sets selectedItem to its item (null on
     * an empty slot, a slot held by the recycle window, or no slot) and selectedSlot to its code.
     */
    final void hitTest(int x, int y) {
        // Both values are reset first so that any miss leaves null and -1. Equipment cells are
        // tested before bag cells.
        this.selectedItem = null;
        this.selectedSlot = -1;
        for (int i = 0; i < EQUIPMENT_CELLS.length; ++i) {
            if (inside(x, y, EQUIPMENT_CELLS[i][0], EQUIPMENT_CELLS[i][1])) {
                this.selectedItem = equipped(this.equipment, i);
                // The code is 10001 plus the index: index 0 gives 10001, index 10 gives 10011.
                this.selectedSlot = 10001 + i;
                return;
            }
        }
        for (int i = 0; i < this.cells.length; ++i) {
            if (inside(x, y, this.cells[i][0], this.cells[i][1])) {
                // An item hidden by RecycleInventoryView still sets the slot code, so selectedSlot
                // can be a bag index while selectedItem is null.
                this.selectedItem = (Item) RecycleInventoryView.visible(this.equipment.items[i]);
                this.selectedSlot = i;
                return;
            }
        }
    }

    /**
     * Whether the item may be worn in the slot of the code: fashion (type 6) in 10001, the weapon
     * (1) in 10002, body armour (2) of level 1-4 in 10003-10006, ear rings (jewellery of slot type
     * 1) in 10007-10008, the necklace (2) in 10009, rings (3) in 10010-10011; the look slots of
     * WingClient.selectInventorySlot (412 wing to 424 avatar frame) take looks of kinds 10 to 15.
     */
    static boolean fits(Item item, int code) {
        if (item == null) {
            return false;
        }
        switch (code) {
        case 10001: return item.kind == 6;
        case 10002: return item.kind == 1;
        case 10003: case 10004: case 10005: case 10006:
            // The level must equal the code minus 10002: 10003 takes level 1 and 10006 takes level
            // 4.
            return item instanceof app.equipment.Weapon && ((app.equipment.Weapon) item).level == code - 10002;
        case 10007: case 10008: case 10009: case 10010: case 10011: {
            // Codes 10007 and 10008 take type 1, 10009 takes type 2, and 10010 and 10011 take type
            // 3.
            int slotType = code < 10009 ? 1 : code == 10009 ? 2 : 3;
            return item instanceof app.equipment.Armor && ((app.equipment.Armor) item).slotType == slotType;
        }
        // The range test runs before the array read, so any other code returns false without
        // indexing. Code 420, for example, reads index 8.
        default: return code >= 412 && code <= 424 && item.kind == LOOK_KINDS[code - 412];
        }
    }

    /** The look kinds of slots 412 to 424: wing, aura, title, 8 treasures, mount, avatar frame. */
    private static final int[] LOOK_KINDS = {10, 11, 12, 13, 13, 13, 13, 13, 13, 13, 13, 14, 15};

    private static boolean inside(int x, int y, int cellX, int cellY) {
        // The bounds are strict, so only x from cellX + 1 to cellX + 23 counts (and likewise for
        // y). A point on the border selects nothing.
        return x > cellX && x < cellX + 24 && y > cellY && y < cellY + 24;
    }

    private void clearSelection() {
        this.selectedItem = null;
        this.selectedSlot = -1;
    }

    public final Object getDragData() {
        return this.selectedItem;
    }

    /**
     * The target took the item. The selection stays (a repeated drop of the same item is the
     * target's to refuse); the bag is drawn again, as the target may now hide the item.
     */
    public final void onDragAccepted() {
        if (this.isVisible()) {
            this.repaint();
        }
    }

    public final void onDragDiscarded() {
        this.clearSelection();
        if (this.isVisible()) {
            this.repaint();
        }
    }

    /** Deposits the dragged bag item into the guild storage. */
    public final void storeDraggedItem() {
        // Only bag slots 0 to 95 are sent. An equipment code or no selection sends nothing, and
        // the selection is cleared either way.
        if (this.selectedSlot >= 0 && this.selectedSlot < BAG_SLOTS) {
            PacketBuffer packet = new PacketBuffer(4);
            packet.writeInt(this.selectedSlot);
            this.root.getServer().sendPacket(1801, packet);
        }
        this.clearSelection();
    }

    /**
     * A bag item dropped on another bag slot is moved there (the server answers with message 523,
     * which stacks the two or swaps them); dropped on the equipment slot of its kind it is worn
     * (519, 520, 552, 563); a worn item dropped on a bag slot is taken off (521, 522, 553, 564).
     * A drop on a slot of another kind, or on no slot, sends nothing.
     */
    public final void acceptDrop(TooltipSource source, int x, int y) {
        // A guild storage item dropped into the own bag is taken out (WarehouseDialog sends 1802).
        if (source instanceof WarehouseDialog && this.ownBag) {
            // The storage dialog does the take-out itself; accepting only tells it the own bag
            // received the drop.
            source.onDragAccepted();
            return;
        }
        // Only drags out of this panel's own bag go on from here. Others are refused, as are all
        // drags while another player's equipment is shown.
        if (source != this || !this.ownBag) {
            source.onDragDiscarded();
            return;
        }
        // The source slot and item are saved here because hitTest overwrites the selection with
        // the drop target.
        int from = this.selectedSlot;
        Item dragged = this.selectedItem;
        // Drop points arrive relative to the parent and are shifted into this panel's coordinates.
        this.hitTest(x - this.getX(), y - this.getY());
        if (this.selectedSlot < 0) {
            // When no bag or equipment cell is hit, WingClient may select one of its look slots as
            // the target.
            WingClient.selectInventorySlot(this, x - this.getX(), y - this.getY());
        }
        int to = this.selectedSlot;
        // A drop onto a different bag slot is a move. A drop back onto the same slot sends
        // nothing.
        if (from >= 0 && from < BAG_SLOTS && to >= 0 && to < BAG_SLOTS && from != to) {
            this.root.getServer().sendPoint(from, to);
        } else if (from >= 0 && from < BAG_SLOTS && fits(dragged, to)) {
            // What the right-click sends: a look item (on a slot below 10001) is used, not worn.
            if (to >= 10001) {
                this.root.getServer().sendEquipSlot(from);
            } else {
                this.root.getServer().sendMove(from, 0);
            }
        } else if (from >= 10001 && from <= 10011 && to >= 0 && to < BAG_SLOTS) {
            // Only the equipment code is sent, not the bag slot it was dropped on.
            this.root.getServer().sendUnequip(from);
        }
        // The selection always ends after a drop, whether or not anything was sent.
        this.clearSelection();
        this.repaint();
    }

    private Item hovered;

    /** The tooltip of the item under the mouse, rebuilt when that item changes. */
    private void hover(int x, int y) {
        this.hitTest(x, y);
        if (this.selectedItem == null) {
            WingClient.selectInventorySlot(this, x, y);
        }
        Item item = this.selectedItem;
        // The method returns early for the same item (or null again), so moving within one slot
        // neither rebuilds the tooltip nor sends 563 again.
        if (item == this.hovered) {
            return;
        }
        this.hovered = item;
        if (item == null) {
            this.showTooltip((Rectangle) null, null, 0, 0);
            return;
        }
        ItemTooltip tooltip = ItemTooltip.shared();
        tooltip.setHero(this.root.getPlayer());
        tooltip.setItem(item, false, false, 0, this.selectedSlot, false);
        this.showTooltip((Rectangle) null, tooltip, x, y);
        // Details are requested only for the own bag, never for a viewed player's items.
        if (this.ownBag) {
            // Then asks for the item's details by its slot code (563), which 567 answers.
            this.root.getServer().sendRequestDetail(this.selectedSlot);
        }
    }

    protected final void processMouseMotionEvent(MouseEvent event) {
        // Moves below the title strip update the hover. Moves over the strip, and drag events, go
        // to the base class.
        if (event.getID() == MouseEvent.MOUSE_MOVED && event.getY() >= 30) {
            this.hover(event.getX(), event.getY());
            return;
        }
        super.processMouseMotionEvent(event);
    }

    /**
     * Message 514: the count of the item in a bag slot changed; zero empties the slot. These bag
     * messages change the hero's own bag, also while the panel shows another player's (282).
     */
    public final void updateSlot(int slot, int count) {
        // This always reads the hero's own bag, not this.equipment, which may be another player's.
        // An empty slot is left as it is.
        Item item = this.root.getPlayer().equipment.items[slot];
        if (item != null) {
            item.count = count;
            if (count <= 0) {
                // A count of zero or less empties the slot, after the count has been set on the
                // item.
                this.root.getPlayer().equipment.items[slot] = null;
            }
        }
        this.repaint();
    }

    /** Message 567: the item's details were read; its tooltip, if shown, is built again. */
    public final void refreshDetail(Item item) {
        // The item is compared by identity, so only the hovered object is rebuilt, using the slot
        // from the last hit test.
        if (item == this.hovered) {
            ItemTooltip.shared().setItem(item, false, false, 0, this.selectedSlot, false);
            this.repaint();
        }
    }

    /** Message 515: an item is put into a bag slot. */
    public final void moveTo(int slot, Item item) {
        this.root.getPlayer().equipment.items[slot] = item;
        this.repaint();
    }

    /** Message 516: a bag slot is emptied. */
    public final void removeAt(int slot) {
        // When WingClient takes the slot, the bag array is left alone and no repaint happens here.
        if (!WingClient.removeInventorySlotSilently(this, slot)) {
            this.root.getPlayer().equipment.items[slot] = null;
            this.repaint();
        }
    }

    /** Message 580: two bag slots swap their contents. */
    public final void moveSlot(int from, int to) {
        Item[] items = this.root.getPlayer().equipment.items;
        // Both slots must be in 0 to 95. Equal slots leave the bag unchanged.
        Item moved = items[from];
        items[from] = items[to];
        items[to] = moved;
        this.repaint();
    }

    /** Message 585 and the bottom bar's 背包: open the own bag, not another player's equipment. */
    public final void setVisibleFlag(boolean visible) {
        this.setVisible(visible);
        if (visible) {
            // Opening always returns to the own bag; hiding through here keeps whatever was shown.
            this.showOwnBag();
            this.bringToFront();
        }
    }

    /** Goes back from another player's equipment to the own bag. */
    private void showOwnBag() {
        if (!this.ownBag) {
            this.title = "背包";
            this.equipment = this.root.getPlayer().equipment;
            this.ownBag = true;
        }
    }

    /**
     * Asks, through the game's confirmation box, before the dragged bag item leaves the bag (yesDrop:
     * on the ground, yesSell: to the store); the box sends the command or "no" back to
     * actionPerformed, and InventoryModalLock keeps the selection asked about until then.
     */
    public final void confirm(String question, String command) {
        // The request is refused, and the drag discarded, when another player's equipment is
        // shown, when nothing is selected, or for any code from 96 up (worn and look slots).
        if (!this.ownBag || this.selectedItem == null || this.selectedSlot >= BAG_SLOTS) {
            this.onDragDiscarded();
            return;
        }
        InventoryModalLock.capture(this);
        if ("yesDrop".equals(command)) {
            PetTokenDiscardPolicy.prepare(this);
        }
        // A stack asks how many to drop (the prompt is this project's choice): yesDropAmount.
        if ("yesDrop".equals(command) && this.selectedItem.count > 1) {
            this.root.getPrompt().open("丢弃多少个" + this.selectedItem.name + "？", "yesDropAmount", this,
                    String.valueOf(this.selectedItem.count), false);
        } else {
            this.root.getNotifier().showAction(question + this.selectedItem.name + "？", 0xFFFFFF, command, "no", this);
        }
        // The drag counts as accepted before the answer comes, and the selection stays for the
        // confirmation.
        this.onDragAccepted();
    }

    /**
     * A confirmation first gets the selection it asked about back; a pet token's yesDrop releases
     * the pet (1927); yesSell sells (SellPanel) and yesMoveToStore stores (DepotPanel); on the
     * ground yesDrop drops the item (515, u8 bag slot) and yesDropAmount a number of a stack (522,
     * mode 2), as this project reads those two requests.
     */
    public final void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        // The pet-token policy sees every command first, close included, and stops the rest when
        // it returns true.
        if (PetTokenDiscardPolicy.handleConfirmation(this, event)) {
            return;
        }
        if ("close".equals(command)) {
            this.setVisible(false);
            // Closing another player's equipment goes back to the own bag.
            this.showOwnBag();
        } else if ("gotoPay".equals(command)) {
            // A failed top-up asks to pay now; paying goes through the quick-access "pay" command.
            ClientQuickAccess.handle(this.root, "pay");
        } else if ("yesSell".equals(command)) {
            // The whole stack is sold, since the item's full count is sent.
            this.root.getServer().sendPanelSelect(this.selectedSlot, this.selectedItem.count);
        } else if ("yesMoveToStore".equals(command)) {
            this.root.getServer().sendStoreOut(this.selectedSlot, this.root.getContext().getDepotPanel().target);
        } else if ("yesDrop".equals(command)) {
            this.root.getServer().sendBagItem(this.selectedSlot);
        } else if ("yesDropAmount".equals(command)) {
            try {
                // A blank or non-numeric amount shows the notice and sends nothing.
                this.root.getServer().sendSplit(this.selectedSlot, 0, Integer.parseInt(this.root.getPrompt().getText().trim()));
            } catch (NumberFormatException e) {
                this.root.getNotifier().show("请输入数字", -65536);
            }
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.title, this.getWidth(), this.getHeight());
        PlayerEquipment shown = this.equipment;
        for (int i = 0; i < EQUIPMENT_CELLS.length; ++i) {
            int x = EQUIPMENT_CELLS[i][0];
            int y = EQUIPMENT_CELLS[i][1];
            GameContext.drawSlot(canvas, x, y);
            // Items are drawn 2 px right and 1 px down inside each cell border.
            GameContext.drawItem(canvas, equipped(shown, i), x + 2, y + 1);
        }
        WingClient.drawInventorySlot(this, canvas);
        ScoreClient.drawInventory(this, canvas);
        for (int i = 0; i < this.cells.length; ++i) {
            int x = this.cells[i][0];
            int y = this.cells[i][1];
            GameContext.drawSlot(canvas, x, y);
            // The same view is used as in hitTest, so a hidden item can be neither seen nor
            // picked.
            Item item = (Item) RecycleInventoryView.visible(shown.items[i]);
            if (item != null) {
                GameContext.drawItem(canvas, item, x + 2, y + 1);
            }
        }
        super.paintTo(canvas);
    }

    protected final void processMouseEvent(MouseEvent event) {
        // WingClient and the shift-click chat link get the event first. When either takes it,
        // nothing below runs, not even the exit cleanup.
        if (WingClient.handleInventoryMouse(this, event) || ChatEquipmentLinkClient.shiftClick(this, event)) {
            return;
        }
        // Leaving the panel clears hovered as well as the tooltip, so coming back over the same
        // item shows the tooltip again.
        if (event.getID() == MouseEvent.MOUSE_EXITED && this.hovered != null) {
            this.hovered = null;
            this.showTooltip((Rectangle) null, null, 0, 0);
        }
        int x = event.getX();
        int y = event.getY();
        // Only the title strip and the non-press events reach the base class, so a press on a
        // slot drags the item, not the window.
        if (y < 30 || event.getID() != MouseEvent.MOUSE_PRESSED) {
            super.processMouseEvent(event);
            return;
        }
        {
            this.bringToFront();
            this.hitTest(x, y);
            if (this.selectedItem == null) {
                WingClient.selectInventorySlot(this, x, y);
            }
            // Another player's equipment can be hovered but not used, worn or dragged.
            if (this.selectedItem != null && this.ownBag) {
                // The right button uses a bag item, wears a piece of equipment (types 1, 2, 3 and
                // 6) and takes a worn one off.
                if ((event.getModifiers() & MouseEvent.BUTTON3_MASK) != 0 && this.selectedSlot < BAG_SLOTS) {
                    int kind = this.selectedItem.kind;
                    // Kinds 1, 2, 3 and 6 are worn. Every other kind is used (sendMove, mode 0),
                    // as a drop of a look item is.
                    if (kind == 1 || kind == 2 || kind == 3 || kind == 6) {
                        this.root.getServer().sendEquipSlot(this.selectedSlot);
                    } else {
                        this.root.getServer().sendMove(this.selectedSlot, 0);
                    }
                    this.clearSelection();
                } else if ((event.getModifiers() & MouseEvent.BUTTON3_MASK) != 0 && this.selectedSlot >= 10001 && this.selectedSlot <= 10011) {
                    this.root.getServer().sendUnequip(this.selectedSlot);
                    this.clearSelection();
                } else {
                    // A left press starts the drag, with the overlay drawn at the press point. The
                    // selection stays until the drop.
                    this.dragIcon.setItem(this.selectedItem);
                    this.showOverlay(this.dragIcon, this, x, y);
                }
            }
            this.repaint();
        }
    }
}
