package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.model.MailRecord;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.util.ObjectList;
import app.util.PacketBuffer;
import game.GemClient;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The guild window (messages 1792 to 1819): the member list, the guild's notes and counters, and
 * the guild storage that WarehouseDialog shows. The member names of the 18xx handlers are the
 * ones the callers use; what each message means is read off its arguments (name, then numbers).
 */
public final class GuildPanel extends BasePanel implements ActionListener {

    /** The guild storage: {@code count} slots, 80 to a page. */
    public static final class Storage {
        public int count;
        public Item[] items = new Item[0];
    }

    final GameController controller;
    final Storage storage = new Storage();
    final MailListPanel members;
    private final ObjectList tags = new ObjectList();
    private final ObjectList records = new ObjectList();
    private String title = "公会";
    private int funds;
    /** The storage window while it is shown (WarehouseDialog's 关闭 removes it). */
    private WarehouseDialog warehouse;

    GuildPanel(GameController controller) {
        this.controller = controller;
        this.members = new MailListPanel(controller);
        this.members.setBounds(4, 30, 392, 140);
        this.add(this.members);
        this.setSize(400, 290);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.add(ActionButton.create(2, "仓库", "storage", this, 6, this.getHeight() - 25, 44, 19));
        this.add(ActionButton.create(2, "关闭", "close", this, this.getWidth() - 56, this.getHeight() - 25, 44, 19));
        this.setVisible(false);
    }

    public final void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        // A new storage window opens only when none exists or the last one has been removed from
        // its parent. A click while one is shown does nothing.
        if ("storage".equals(command) && (this.warehouse == null || this.warehouse.getParent() == null)) {
            WarehouseDialog dialog = this.warehouse = new WarehouseDialog(this);
            // It is placed against the guild window's right edge, level with its top, and then
            // added at index 0, which AWT draws on top of its siblings.
            dialog.setLocation(this.getX() + this.getWidth(), this.getY());
            ((java.awt.Container) this.getParent()).add(dialog, 0);
        } else if ("takeMoney".equals(command)) {
            this.controller.getPrompt().open("取出公会资金数额", "takeMoneyAmount", this);
        } else if ("takeMoneyAmount".equals(command)) {
            // The amount taken from the guild funds: 1803, i32 amount (code and layout are this
            // project's choice; no client code shows them).
            PacketBuffer packet = new PacketBuffer(4);
            try {
                // A blank or non-numeric entry throws here. The notice is then shown and nothing
                // is sent.
                packet.writeInt(Integer.parseInt(this.controller.getPrompt().getText().trim()));
            } catch (NumberFormatException e) {
                this.controller.getNotifier().show("请输入数字", -65536);
                return;
            }
            this.controller.getServer().sendPacket(1803, packet);
        } else if ("close".equals(command)) {
            this.setVisible(false);
        }
    }

    /** 1794: the member list, each row as MailRecord holds it (guess: i16 count, then the rows). */
    public final void readEquipment(PacketBuffer buf) {
        // The list is cleared first, so 1794 replaces the whole list instead of merging into it.
        this.members.clear();
        // The fields below must be read in the sender's order, because one read out of step shifts
        // every later field and row. A count of zero or less leaves the list empty.
        int count = buf.readShort();
        for (int i = 0; i < count; ++i) {
            MailRecord record = new MailRecord();
            record.name = buf.readString();
            record.online = buf.readBoolean();
            record.category = buf.readByte();
            record.classIndex = buf.readByte();
            record.group = buf.readString();
            record.region = buf.readString();
            record.status = buf.readString();
            this.members.add(record);
        }
        // Receiving the list also opens the window.
        this.setVisible(true);
        this.bringToFront();
    }

    /** 1795: the guild's name and the leader's (guess). */
    public final void readFrom(PacketBuffer buf) {
        this.title = buf.readString();
        // The second string goes into the member list's selection, not into a field of this panel.
        this.members.selection.name = buf.readString();
        this.repaint();
    }

    /** 1796: shows the window. */
    public final void getMaxAttack() {
        this.setVisible(true);
        this.bringToFront();
    }

    /** 1797: the guild storage (guess: i16 count, then per slot a kind byte, -1 for empty, and the item). */
    public final void readBackpack(PacketBuffer buf) {
        int count = buf.readShort();
        // Each message builds a new array, so the old storage is dropped rather than merged. The
        // count must not be negative, or the array creation throws.
        Item[] items = new Item[count];
        for (int i = 0; i < count; ++i) {
            int kind = buf.readByte();
            // A negative kind leaves the slot null and reads nothing more for it, so the next
            // slot's kind byte follows at once.
            if (kind >= 0) {
                items[i] = Item.create(kind);
                items[i].readFrom(buf);
                // Each item takes two reads in this order: its own data, then GemClient's.
                // Swapping them puts the buffer out of step.
                GemClient.readFullNetwork(items[i], buf);
            }
        }
        this.storage.items = items;
        this.storage.count = count;
        this.repaint();
    }

    /**
     * An unknown name gets a blank record added, so the per-member updates below never meet null
     * and may arrive before the full list (1794). The text fields start as empty strings rather
     * than null.
     */
    private MailRecord member(String name) {
        MailRecord record = this.members.find(name);
        if (record == null) {
            record = new MailRecord();
            record.name = name;
            record.group = record.region = record.status = "";
            this.members.add(record);
        }
        return record;
    }

    /** 1798: a member joins or changes: online flag, rank and class. */
    public final void addItem(String name, int online, int rank, int classIndex) {
        MailRecord record = this.member(name);
        record.online = online != 0;
        record.category = rank;
        record.classIndex = classIndex;
        this.members.repaint();
    }

    /** 1799: a member leaves. */
    public final void removeItem(String name) {
        this.members.remove(name);
    }

    /** 1800: the guild funds. */
    public final void sumItemValue(int funds) {
        this.funds = funds;
        this.repaint();
    }

    /** 1801: a member's rank, class and level. */
    public final void setItem(String name, int rank, int classIndex, int level) {
        MailRecord record = this.member(name);
        record.category = rank;
        record.classIndex = classIndex;
        record.status = String.valueOf(level);
        this.members.repaint();
    }

    /** 1802: a member comes online. */
    public final void useItem(String name) {
        this.member(name).online = true;
        this.members.repaint();
    }

    /** 1803: a member's rank changes. */
    public final void equipItem(String name, int rank) {
        this.member(name).category = rank;
        this.members.repaint();
    }

    /** 1804: a member's level. */
    public final void fillItem(String name, int level) {
        this.member(name).status = String.valueOf(level);
        this.members.repaint();
    }

    /** 1805: a member's class. */
    public final void moveItem(String name, int classIndex) {
        this.member(name).classIndex = classIndex;
        this.members.repaint();
    }

    /** 1806: a member's map and cell. */
    public final void swapItem(String name, int cellX, int cellY) {
        // The region text is "x,y": cells 12 and 34 give "12,34".
        this.member(name).region = cellX + "," + cellY;
        this.members.repaint();
    }

    /** 1807: hides the window. */
    public final void getMinDefense() {
        this.setVisible(false);
    }

    /** 1808: shows the storage window. */
    public final void getMaxDefense() {
        this.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "storage"));
    }

    public final void addTag(String tag) {
        this.tags.add(tag);
        this.repaint();
    }

    public final void removeTag(String tag) {
        // The name read from the message is another string than the one added: found by equality.
        for (int i = 0; i < this.tags.size(); ++i) {
            // The tag passed in must not be null. Only the first equal tag is removed, so a
            // duplicate that was added stays. A tag that is not present changes nothing but the
            // repaint.
            if (tag.equals(this.tags.get(i))) {
                this.tags.removeAt(i);
                break;
            }
        }
        this.repaint();
    }

    /** 1811: a member's contribution. */
    public final void addCount(String name, int count) {
        // The contribution is stored as text in the group field, overwriting the group string from
        // 1794.
        this.member(name).group = String.valueOf(count);
        this.members.repaint();
    }

    /** 1812: a member goes offline. */
    public final void clearEntry(String name) {
        this.member(name).online = false;
        this.members.repaint();
    }

    /** 1813: a line of the guild log: text, author and colour index. */
    public final void addRecord(String text, String author, int colour) {
        // The colour index is not used. Every line is kept, and paintTo draws only the last four.
        this.records.add(author + "：" + text);
        this.repaint();
    }

    /** 1814: the guild is dissolved or the player left it. */
    public final void discard(String message) {
        // Only the members and the storage are reset; the tags, the log and the funds stay.
        this.members.clear();
        this.storage.count = 0;
        this.storage.items = new Item[0];
        this.setVisible(false);
        this.controller.getNotifier().show(message, -1);
    }

    /** 1815: the storage size. */
    public final void detachWeapon(int count) {
        // Resizing keeps the first min(old, new) slots. Going from 80 to 100 keeps all 80; going
        // from 100 to 80 drops the last 20.
        if (count != this.storage.items.length) {
            Item[] grown = new Item[count];
            System.arraycopy(this.storage.items, 0, grown, 0, Math.min(count, this.storage.items.length));
            this.storage.items = grown;
        }
        this.storage.count = count;
        this.repaint();
    }

    /** 1816: one storage slot (the label is the depositor). */
    public final void setEntry(int slot, Item item, String label) {
        if (slot >= this.storage.items.length) {
            // A slot past the end grows the storage to slot + 1: slot 85 with 80 slots gives 86.
            // The slot must be 0 or more, and the label is not stored.
            this.detachWeapon(slot + 1);
        }
        this.storage.items[slot] = item;
        this.repaint();
    }

    /** 1817: one storage slot is emptied. */
    public final void indexOfItemId(int slot) {
        // An out-of-range slot is ignored, with no repaint.
        if (slot >= 0 && slot < this.storage.items.length) {
            this.storage.items[slot] = null;
            this.repaint();
        }
    }

    /** 1818: a member's cell (see 1806) for a new entry. */
    public final void addEntry(String name, int cellX, int cellY) {
        // This is the same as 1806: the cell goes into the member's region text.
        this.swapItem(name, cellX, cellY);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.title, this.getWidth(), this.getHeight());
        canvas.drawString("资金：" + this.funds, 60, this.getHeight() - 22, 0xFFFFE080);
        // Under the members: the tags (1809/1810) on one line, then the last four log lines (1813).
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < this.tags.size(); ++i) {
            line.append(this.tags.get(i)).append("  ");
        }
        canvas.drawString(line.toString(), 8, 176, 0xFF80C0FF);
        for (int i = Math.max(0, this.records.size() - 4), y = 194; i < this.records.size(); ++i, y += 16) {
            canvas.drawString((String) this.records.get(i), 8, y, 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }
}
