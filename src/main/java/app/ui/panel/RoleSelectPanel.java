package app.ui.panel;

import app.control.AssetLoader;
import app.control.GameController;
import app.ui.Drawable;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;
import app.util.PacketBuffer;
import game.RoleEntryGuard;
import game.WingClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The role-select screen, shown on the role list (system message 4) after a login: one HeroSlot
 * card per role slot, an empty slot showing "no role". A card is chosen by a double click, by Enter
 * or by the enter button; choosing a role sends the enter request (ServerConnection.sendEnterRole),
 * at most one every 1.5 s (RoleEntryGuard). The role list ends with the looks that
 * WingClient.readSelectionLooks reads (wing, aura, title, mount, three of each); they are keyed by
 * this screen's game, the object the cards reach through their listener.
 */
public final class RoleSelectPanel extends Widget implements SlotListener, ActionListener {

    /** Role slots per account; the looks carry three of each kind. */
    public static final int SLOTS = 3;

    private final GameController game;
    private final HeroSlot[] slots = new HeroSlot[SLOTS];
    private final int[] roleIds = new int[SLOTS];
    private Widget frame;

    public RoleSelectPanel(GameController game) {
        this.game = game;
    }

    /** Builds the window in the middle of this panel; the panel's bounds must be set. */
    public final void build() {
        this.removeAll();
        // Three 96 px cards with 16 px gaps around them: 3*96 + 4*16 = 352 px. Each card sits at
        // 16 + i*112, so the gaps stay even.
        int width = SLOTS * 96 + (SLOTS + 1) * 16;
        this.frame = new Widget();
        this.frame.setBounds(this.getWidth() / 2 - width / 2, this.getHeight() / 2 - 100, width, 200);
        this.frame.setBackdrop(new Drawable() {
            public void paint(RenderCanvas canvas, int w, int h) {
                GameContext.drawWindow(canvas, "选择角色", w, h);
            }
        });
        for (int i = 0; i < SLOTS; ++i) {
            this.slots[i] = new HeroSlot(this);
            // Every card holds the same array of all cards.
            this.slots[i].slots = this.slots;
            this.slots[i].setLocation(16 + i * 112, 36);
            this.frame.add(this.slots[i]);
        }
        this.frame.add(ActionButton.create(2, "进入游戏", "enter", this, width / 2 - 38, 166, 76, 22));
        this.add(this.frame);
    }

    /**
     * Reads the role list: u8 count, then per role i32 id, str name, u8 class, u8 gender, u8
     * appearance, i16 level; then the selection looks. Slots past the count stay empty.
     */
    public final void open(PacketBuffer buf) {
        int count = buf.readUnsignedByte();
        // Every slot is cleared before it is filled, so a list shorter than the last one leaves no
        // old role in the extra slots.
        for (int i = 0; i < SLOTS; ++i) {
            HeroSlot slot = this.slots[i];
            slot.selected = false;
            slot.name = "";
            slot.title = "";
            this.roleIds[i] = 0;
            if (i < count) {
                this.roleIds[i] = buf.readInt();
                slot.name = buf.readString();
                slot.classIndex = buf.readUnsignedByte();
                slot.genderIndex = buf.readUnsignedByte();
                slot.variant = buf.readUnsignedByte();
                // The level becomes the card's title; level 35 shows as "35级".
                slot.title = buf.readShort() + "级";
                slot.nameWidth = TextLabel.measureText(slot.name);
                // classIndex must lie within ClassNames.NAMES.
                slot.classWidth = TextLabel.measureText(app.model.ClassNames.NAMES[slot.classIndex]);
                slot.titleWidth = TextLabel.measureText(slot.title);
                // The asset key joins the three values with no separator; class 1, gender 0,
                // variant 2 gives "hero:102".
                AssetLoader.load("hero:" + slot.classIndex + slot.genderIndex + slot.variant);
            }
            slot.repaint();
        }
        // The looks follow the roles in the same buffer, so this read must come after the role
        // loop.
        WingClient.readSelectionLooks(this.game, buf);
        // The first card is selected only when there is at least one role.
        if (count > 0) {
            this.slots[0].select();
        }
        this.setVisible(true);
        this.repaint();
    }

    /** The selected card's slot, or -1. */
    private int selectedSlot() {
        for (int i = 0; i < SLOTS; ++i) {
            if (this.slots[i].selected) {
                return i;
            }
        }
        return -1;
    }

    /** A card was activated: enters the world with the selected role, unless its slot is empty. */
    public final void onActivate() {
        int index = this.selectedSlot();
        // An empty slot has the name "" (set in open), so it is never entered.
        if (index < 0 || this.slots[index].name.length() == 0) {
            return;
        }
        LoginPanel login = this.game.getLoginPanel();
        // RoleEntryGuard.begin decides whether the request goes out; when it refuses, nothing is
        // sent.
        if (RoleEntryGuard.begin(login == null ? "" : login.getAccount())) {
            this.game.getServer().sendEnterRole(this.roleIds[index]);
        }
    }

    public final void actionPerformed(ActionEvent event) {
        if ("enter".equals(event.getActionCommand())) {
            this.onActivate();
        }
    }
}
