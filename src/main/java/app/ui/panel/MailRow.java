/*
 * Renders one mail contact record as a row 20 pixels high with name, category, class, group,
 * region and status columns, drawn grey when the contact is offline and shaded while hovered. A
 * right press stores the record on the panel and may open one of two popup menus, and a double
 * click either whispers to an online contact or shows a notice naming an offline one.
 */
package app.ui.panel;

import app.model.ClassNames;
import app.model.MailCategories;
import app.model.MailRecord;
import app.ui.RenderCanvas;
import app.ui.Widget;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

final class MailRow extends Widget {
    private MailRecord record;
    private boolean hovered;
    private MailListPanel panel;

    MailRow(MailListPanel mailListPanel, MailRecord mailRecord) {
        panel  = mailListPanel;
        record = mailRecord;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        // Width is passed as zero, so only the 20-pixel height is set here.
        setSize(0, 20);
        setName(mailRecord.name);
    }

    @Override
    public final void paintTo(RenderCanvas imageProducer) {
        int i = 0xffffff;
        if(hovered) {
            // Shading is drawn before the text so the columns stay on top of it.
            imageProducer.shadeRect(0, 0, getWidth(), getHeight(), 0xff489eb3);
        }
        if(!record.online) {
            i = 0x7f7f7f;
        }
        imageProducer.drawString(record.name, 0, 4, i);
        // category and classIndex index the name tables directly, so a value outside a table's
        // length throws ArrayIndexOutOfBoundsException while painting.
        imageProducer.drawString(MailCategories.NAMES[record.category], 100, 4, i);
        imageProducer.drawString(ClassNames.NAMES[record.classIndex], 154, 4, i);
        GameContext.drawField(imageProducer, record.group, 208, 4, i);
        GameContext.drawField(imageProducer, record.region, 262, 4, i);
        GameContext.drawField(imageProducer, record.status, 316, 4, i);
    }

    @Override
    protected final void processMouseEvent(MouseEvent me) {
        if(me.getID() == MouseEvent.MOUSE_ENTERED) {
            hovered = true;
            repaint();
            return;
        } else if(me.getID() == MouseEvent.MOUSE_EXITED) {
            hovered = false;
            repaint();
            return;
        } else if(me.getID() == MouseEvent.MOUSE_PRESSED && me.getModifiers() == MouseEvent.BUTTON3_MASK) {
            // The record is stored even when the row belongs to the local player and no menu
            // opens.
            panel.selectedRecord = record;
            // no context menu for the row matching the current player; the menu set depends on the selection
            if(!record.name.equals(panel.host.getSession().localPlayerName)) {
                if(panel.selection.name.equals(panel.host.getSession().localPlayerName)) {
                    showPopupMenu(MailListPanel.MENU_ITEMS_PRIMARY, MailListPanel.MENU_LABELS_PRIMARY, panel, me.getX(), me.getY());
                } else {
                    showPopupMenu(MailListPanel.MENU_ITEMS_SECONDARY, MailListPanel.MENU_LABELS_SECONDARY, panel, me.getX(), me.getY());
                }
            }
        } else if(me.getID() == MouseEvent.MOUSE_CLICKED && me.getClickCount() > 1) {
            if(record.online) {
                panel.host.getSession().getChat().startWhisper(record.name);
            } else {
                panel.host.getNotifier().show(record.name + "\u5F53\u524D\u4E0D\u5728\u7EBF\uFF0C\u65E0\u6CD5\u5BC6\u8BED", 0xffff00ff);
            }
        }
    }
}
