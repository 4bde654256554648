/*
 * Shows one friend as a row of five text columns with hover shading, a popup menu on right press
 * whose item set follows mode, and a whisper to the row's name on double click. Each mouse event
 * is first offered to MailPanel.handleFriendMouse, and the row's own handling runs only when that
 * call returns false.
 */
package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.Widget;
import game.MailPanel;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

/**
 * Row of the mail friend list; a right click opens a menu chosen by the row's mode.
 */
final class FriendRecipientRow extends Widget {
    int mode;
    String name;
    String status;
    String group;
    String region;
    String remark;
    private boolean hovered;
    private MailFriendPanel panel;
    private static final String ANYING_MAIL_FRIEND_RECIPIENT_SELECTION_V1 = "ANYING_MAIL_FRIEND_RECIPIENT_SELECTION_V1";

    /**
     * The columns other than name start as a dash and keep it until code in the package assigns
     * those fields.
     */
    public FriendRecipientRow(MailFriendPanel mailFriendPanel, String s, int i) {
        name = "";
        status = "-";
        group = "-";
        region = "-";
        remark = "-";
        panel = mailFriendPanel;
        name = s;
        mode = i;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    public final void paintTo(RenderCanvas imageProducer) {
        imageProducer.drawString(name, 2, 4, 0xffffffff);
        imageProducer.drawString(status, 104, 4, 0xffffffff);
        imageProducer.drawString(group, 134, 4, 0xffffffff);
        imageProducer.drawString(region, 164, 4, 0xffffffff);
        imageProducer.drawString(remark, 264, 4, 0xffffffff);
        // The overlay is drawn after the text, so it tints the columns instead of being covered by
        // them.
        if(hovered) {
            imageProducer.shadeRect(0, 0, getWidth(), getHeight(), 0x8f0c9df9);
        }
    }

    @Override
    protected final void processMouseEvent(MouseEvent me) {
        if(MailPanel.handleFriendMouse(me, name, mode)) {
            return;
        }
        if(me.getID() == MouseEvent.MOUSE_ENTERED) {
            hovered = true;
            repaint();
            return;
        } else if(me.getID() == MouseEvent.MOUSE_EXITED) {
            hovered = false;
            repaint();
            return;
        } else if(me.getID() == MouseEvent.MOUSE_PRESSED && me.getModifiers() == MouseEvent.BUTTON3_MASK) {
            // The row is recorded on the panel before the menu opens, so the panel can tell which
            // friend the chosen item applies to; any mode other than 1 or 2 gets the default
            // items.
            panel.selectedRow = this;
            if(mode == 1) {
                showPopupMenu(MailFriendPanel.MODE1_ITEMS, MailFriendPanel.MODE1_LABELS, panel, me.getX(), me.getY());
            } else if(mode == 2) {
                showPopupMenu(MailFriendPanel.MODE2_ITEMS, MailFriendPanel.MODE2_LABELS, panel, me.getX(), me.getY());
            } else {
                showPopupMenu(MailFriendPanel.DEFAULT_ITEMS, MailFriendPanel.DEFAULT_LABELS, panel, me.getX(), me.getY());
            }
        } else if(me.getID() == MouseEvent.MOUSE_CLICKED && me.getClickCount() > 1) {
            panel.host.getSession().getChat().startWhisper(name);
        }
    }
}
