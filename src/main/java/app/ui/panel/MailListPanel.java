package app.ui.panel;

import app.control.GameController;
import app.model.MailRecord;
import app.ui.Widget;
import app.util.ObjectList;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The member list of the guild window: one MailRow per member. A right click on a row opens the
 * primary menu when the local player leads the list (selection), else the secondary one.
 */
public final class MailListPanel extends Widget implements ActionListener {

    /** The menus' labels (*_ITEMS) and commands (*_LABELS), as MailRow passes them. */
    static final String[] MENU_ITEMS_PRIMARY = {"密语", "加为好友"};
    /**
     * Each command matches the label at the same index.
     */
    static final String[] MENU_LABELS_PRIMARY = {"whisper", "addFriend"};
    static final String[] MENU_ITEMS_SECONDARY = {"密语"};
    static final String[] MENU_LABELS_SECONDARY = {"whisper"};

    final GameController host;
    /** The list's leading record (its name is the leader's). */
    final MailRecord selection = new MailRecord();
    /** The record whose menu was opened last. */
    MailRecord selectedRecord;
    private final ObjectList records = new ObjectList();

    MailListPanel(GameController host) {
        this.host = host;
        // The leader's name starts empty rather than null, so comparing names never meets a null.
        this.selection.name = "";
    }

    final void clear() {
        this.records.clear();
        this.removeAll();
        this.repaint();
    }

    final void add(MailRecord record) {
        MailRow row = new MailRow(this, record);
        // The row's position is taken from the count before the record is added, so the third
        // record sits at y 40.
        row.setBounds(0, this.records.size() * 20, this.getWidth(), 20);
        this.records.add(record);
        this.add(row);
        this.repaint();
    }

    final MailRecord find(String name) {
        for (int i = 0, n = this.records.size(); i < n; ++i) {
            MailRecord record = (MailRecord) this.records.get(i);
            if (record.name.equals(name)) {
                // When names repeat, the first record with the name wins.
                return record;
            }
        }
        return null;
    }

    /** Removes the member and lists the rest again. */
    final void remove(String name) {
        MailRecord record = this.find(name);
        if (record == null) {
            return;
        }
        // The rows are laid out again from the rest, so no gap is left. The check is by identity,
        // so only the one record found is dropped.
        Object[] rest = new Object[this.records.size()];
        this.records.toArray(rest);
        this.clear();
        for (int i = 0; i < rest.length; ++i) {
            if (rest[i] != record) {
                this.add((MailRecord) rest[i]);
            }
        }
    }

    public final void actionPerformed(ActionEvent event) {
        MailRecord record = this.selectedRecord;
        if (record == null) {
            return;
        }
        String command = event.getActionCommand();
        if ("whisper".equals(command)) {
            this.host.getSession().getChat().startWhisper(record.name);
        } else if ("addFriend".equals(command)) {
            this.host.getServer().sendAddFriend(record.name);
        }
    }
}
