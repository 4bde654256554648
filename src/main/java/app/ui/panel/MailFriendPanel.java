package app.ui.panel;

import app.control.GameController;
import app.model.Hero;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.util.PacketBuffer;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * The friend window: friends (mode 1), enemies (mode 2) and blocked players, one
 * FriendRecipientRow each, with the status, group, region and remark the server reports.
 */
public final class MailFriendPanel extends BasePanel implements ActionListener {

    /** The menus' labels (*_ITEMS) and commands (*_LABELS), as FriendRecipientRow passes them. */
    static final String[] MODE1_ITEMS = {"密语", "删除好友"};
    /**
     * Each *_LABELS entry is the command for the *_ITEMS entry at the same index.
     */
    static final String[] MODE1_LABELS = {"whisper", "removeFriend"};
    static final String[] MODE2_ITEMS = {"密语", "解除仇人"};
    static final String[] MODE2_LABELS = {"whisper", "removeEnemy"};
    static final String[] DEFAULT_ITEMS = {"解除黑名单"};
    static final String[] DEFAULT_LABELS = {"unblock"};

    final GameController host;
    /** The row whose menu was opened last. */
    FriendRecipientRow selectedRow;

    MailFriendPanel(GameController host) {
        this.host = host;
        this.setSize(380, 300);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.add(new CloseButton());
        // Child 0 is the close button; rebuild keeps it there, and row() starts searching at 1.
        this.getChild(0).setBounds(this.getWidth() - 20, 6, 15, 15);
        this.setVisible(false);
    }

    private Hero.Relations relations() {
        return this.host.getPlayer().relations;
    }

    /** The three lists' headings and where each is drawn. */
    private static final String[] HEADINGS = {"好友", "仇人", "黑名单"};
    /**
     * These are the positions of three empty lists until the first rebuild overwrites them.
     */
    private final int[] headingY = {30, 48, 66};

    /** The rows again from the hero's three lists, each under its heading. */
    private void rebuild() {
        java.awt.Component close = this.getChild(0);
        this.removeAll();
        this.add(close);
        // Each heading takes 18 px and each row 20. With 2 friends and no enemies, the headings
        // are at 30, 88 and 106, and the friend rows at 48 and 68.
        int y = 30;
        Vector[] lists = {this.relations().friends, this.relations().enemies, this.relations().blocked};
        // The mode is the list's index plus 1; modes 2 and 3 are also the numbers sent to
        // sendRemoveRelation.
        for (int mode = 1; mode <= 3; ++mode) {
            Vector names = lists[mode - 1];
            this.headingY[mode - 1] = y;
            y += 18;
            for (int i = 0; i < names.size(); ++i, y += 20) {
                FriendRecipientRow row = new FriendRecipientRow(this, (String) names.elementAt(i), mode);
                row.setBounds(4, y, this.getWidth() - 8, 20);
                this.add(row);
            }
        }
        this.repaint();
    }

    private FriendRecipientRow row(String name) {
        for (int i = 1, n = this.getComponentCount(); i < n; ++i) {
            // Every child after the close button must be a FriendRecipientRow.
            FriendRecipientRow row = (FriendRecipientRow) this.getComponent(i);
            if (row.name.equals(name)) {
                return row;
            }
        }
        return null;
    }

    public final void addFriend(String name) {
        // Only the request is sent; the local lists stay as they are.
        this.host.getServer().sendAddFriend(name);
    }

    public final void addEnemy(String name) {
        this.host.getServer().sendAddEnemy(name);
    }

    /** Puts the player on the local block list: his requests are refused from now on. */
    public final void blockName(String name) {
        // A name already blocked is not added twice.
        if (!this.relations().isBlocked(name)) {
            this.relations().blocked.addElement(name);
            this.rebuild();
        }
    }

    /**
     * Message 2564: the three lists (guess: per list an i16 count, then the names, in the order
     * friends, enemies, blocked).
     */
    public final void readFrom(PacketBuffer buf) {
        Vector[] lists = {this.relations().friends, this.relations().enemies, this.relations().blocked};
        for (int i = 0; i < lists.length; ++i) {
            // Each list is replaced, not merged. A count of zero or less reads no names.
            lists[i].removeAllElements();
            for (int n = buf.readShort(); n > 0; --n) {
                lists[i].addElement(buf.readString());
            }
        }
        this.rebuild();
    }

    /** Message 562: the details of one listed player. */
    public final void showProfile(String name, int level, int classIndex, String group, String region) {
        FriendRecipientRow row = this.row(name);
        // A player not listed is ignored.
        if (row != null) {
            row.status = String.valueOf(level);
            row.group = group;
            row.region = region;
            // The level goes into status and the class name into remark. An index outside the
            // table shows "-".
            row.remark = classIndex >= 0 && classIndex < app.model.ClassNames.NAMES.length
                    ? app.model.ClassNames.NAMES[classIndex] : "-";
            this.repaint();
        }
    }

    public final void actionPerformed(ActionEvent event) {
        FriendRecipientRow row = this.selectedRow;
        if (row == null) {
            return;
        }
        String command = event.getActionCommand();
        if ("whisper".equals(command)) {
            this.host.getSession().getChat().startWhisper(row.name);
        } else if ("removeFriend".equals(command)) {
            // Only the request is sent here. Removing an enemy and unblocking also edit the local
            // list at once.
            this.host.getServer().sendRemoveFriend(row.name);
        } else if ("removeEnemy".equals(command)) {
            this.host.getServer().sendRemoveRelation(2, row.name);
            this.relations().enemies.removeElement(row.name);
            this.rebuild();
        } else if ("unblock".equals(command)) {
            this.host.getServer().sendRemoveRelation(3, row.name);
            this.relations().blocked.removeElement(row.name);
            this.rebuild();
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "好友", this.getWidth(), this.getHeight());
        for (int i = 0; i < HEADINGS.length; ++i) {
            canvas.drawString(HEADINGS[i], 6, this.headingY[i] + 3, 0xFFFFE080);
        }
        super.paintTo(canvas);
    }
}
