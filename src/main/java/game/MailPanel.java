/*
 * Shows one movable mail window per root object, cached weakly in PANELS and shown or hidden by
 * toggle on the AWT event thread. All mail data comes from MailClient's static accessors.
 * dataChanged schedules reload, which reconciles the selection, the scroll offset, the eight row
 * widgets and the scroll bar. Row clicks, the scroll bar and the mouse wheel all change listOffset
 * or selectedId and then call reload. paintTo draws the frames, the status line and the selected
 * mail's detail, and the footer buttons forward their commands to MailClient.
 */
package game;

import app.ui.BasePanel;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.ScrollBar;
import app.ui.SpriteFrame;
import app.ui.TextLabel;
import app.ui.Widget;
import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.util.List;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public final class MailPanel extends BasePanel implements ActionListener,
        AdjustmentListener {
    public static final String MARKER = "ANYING_MAIL_BULK_ACTIONS_V11";
    public static final String WINDOW_TITLE = "邮箱";

    public static final int ROW_BUTTON_MATERIAL_HEIGHT = 24;
    public static final int ROW_BUTTON_VERTICAL_PADDING = 0;
    /**
     * With no padding this is 24 + 2 * 0 = 24, the height the row buttons get.
     */
    public static final int ROW_BUTTON_CONTROL_HEIGHT =
            ROW_BUTTON_MATERIAL_HEIGHT + 2 * ROW_BUTTON_VERTICAL_PADDING;
    public static final int GRAY_BUTTON_MATERIAL_HEIGHT = 19;
    public static final int GRAY_BUTTON_VERTICAL_PADDING = 0;
    /**
     * Evaluates to 19 + 2 * 0 = 19 and is the height passed to GoldButtons for both footer
     * buttons.
     */
    public static final int GRAY_BUTTON_CONTROL_HEIGHT =
            GRAY_BUTTON_MATERIAL_HEIGHT + 2 * GRAY_BUTTON_VERTICAL_PADDING;

    public static final int PANEL_X = 130;
    public static final int PANEL_Y = 60;
    public static final int PANEL_WIDTH = 384;
    public static final int PANEL_HEIGHT = 342;
    public static final int NATIVE_CLOSE_X = 361;
    public static final int NATIVE_CLOSE_Y = 7;
    public static final int NATIVE_CLOSE_SIZE = 15;

    public static final int FOOTER_BUTTON_Y = 317;

    /**
     * Number of MailRow widgets. The scroll maximum is the mail count minus this, so 12 mails give
     * a maximum offset of 4.
     */
    public static final int VISIBLE_ROWS = 8;
    public static final int LIST_ROW_X = 8;
    public static final int LIST_ROW_Y = 58;
    public static final int LIST_ROW_WIDTH = 120;
    public static final int LIST_ROW_HEIGHT = 24;
    /**
     * Row i sits at y = 58 + 28 * i, so the eighth row spans 254..278, which ends where the scroll
     * bar ends (58 + 220).
     */
    public static final int LIST_ROW_GAP = 28;
    public static final int SCROLL_X = 134;
    public static final int SCROLL_Y = 58;
    public static final int SCROLL_WIDTH = 16;
    public static final int SCROLL_HEIGHT = 220;

    /**
     * Maps each root to a WeakReference to its panel, so a panel dropped elsewhere reads back as
     * null and is rebuilt.
     */
    private static final Map PANELS = new WeakHashMap();

    private final Object root;
    private final MailRow[] rows = new MailRow[VISIBLE_ROWS];
    private final ScrollBar mailScrollBar;
    private final ActionButton claimButton;
    private final ActionButton deleteButton;
    /**
     * Index in the mail list of the mail shown in the first row; reload keeps it within
     * 0..count-8.
     */
    private int listOffset;
    /**
     * Id of the selected mail, or 0 when the list was empty at the last reload.
     */
    private int selectedId;
    /**
     * Shown until the first reload replaces it with the unread count.
     */
    private String status = "正在读取邮箱...";

    /**
     * Builds the panel hidden; toggleNow positions it and shows it. The mouse wheel mask is what
     * routes wheel events to processMouseWheelEvent.
     */
    private MailPanel(Object root) {
        this.root = root;
        setMovable(true);
        setVisible(false);
        setBounds(0, 0, PANEL_WIDTH, PANEL_HEIGHT);
        enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);

        addNativeCloseButton();

        for (int i = 0; i < rows.length; i++) {
            rows[i] = new MailRow(i);
            rows[i].setBounds(LIST_ROW_X, LIST_ROW_Y + i * LIST_ROW_GAP,
                    LIST_ROW_WIDTH, LIST_ROW_HEIGHT);
            add(rows[i]);
        }
        mailScrollBar = new ScrollBar(1);
        configureNativeScrollBar(mailScrollBar);
        mailScrollBar.setBounds(SCROLL_X, SCROLL_Y, SCROLL_WIDTH, SCROLL_HEIGHT);
        mailScrollBar.setMinimum(0);
        // The maximum stays 0 until reload sets it from the mail count.
        mailScrollBar.setMaximum(0);
        mailScrollBar.setUnitIncrement(1);
        // A page step moves 7 rows, so one row of the previous page stays in view.
        mailScrollBar.setBlockIncrement(VISIBLE_ROWS - 1);
        mailScrollBar.addAdjustmentListener(this);
        add(mailScrollBar);
        claimButton = grayButton("一键领取", "claimAll", 6,
                FOOTER_BUTTON_Y, 90);
        deleteButton = grayButton("删除已读", "deleteRead", 102,
                FOOTER_BUTTON_Y, 90);
        add(claimButton);
        add(deleteButton);
    }

    /**
     * Returns at once; the lookup and the component tree changes run later on the event dispatch
     * thread.
     */
    public static void toggle(final Object root) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                toggleNow(root);
            }
        });
    }

    /**
     * Reads the canvas through a reflective call to getContext and does nothing unless it is a
     * Container. Showing the panel resets its position and requests a fresh list, and hiding it
     * sends nothing. Any failure is printed and not rethrown.
     */
    private static synchronized void toggleNow(Object root) {
        try {
            Object canvas = root.getClass().getMethod("getContext").invoke(root);
            if (!(canvas instanceof Container)) {
                return;
            }
            // A new panel is built when none is cached or the cached one belongs to a different
            // canvas from the one "getContext" now returns. The new panel is added at index 0 so it sits
            // above its siblings.
            WeakReference cached = (WeakReference) PANELS.get(root);
            MailPanel panel = cached == null ? null : (MailPanel) cached.get();
            if (panel == null
                    || panel.getParent() != (Container) canvas) {
                panel = new MailPanel(root);
                panel.setLocation(PANEL_X, PANEL_Y);
                ((Container) canvas).add(panel, 0);
                PANELS.put(root, new WeakReference(panel));
            }
            if (panel.isVisible()) {
                panel.setVisible(false);
            } else {
                panel.setLocation(PANEL_X, PANEL_Y);
                panel.setVisible(true);
                panel.bringToFront();
                MailClient.requestList(root);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no live panel is cached for the root; otherwise the reload runs on the
     * event thread.
     */
    static void dataChanged(final Object root) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                WeakReference cached = (WeakReference) PANELS.get(root);
                MailPanel panel = cached == null ? null : (MailPanel) cached.get();
                if (panel != null) {
                    panel.reload();
                }
            }
        });
    }

    /**
     * Example: the selected mail has been deleted, the list now holds 12 mails and the offset is
     * 4. The first mail's id is selected, selectionChanged is true, and resolveListOffset moves
     * the offset to 0 so the new selection is visible. An empty list sets the id to 0 and leaves
     * selectionChanged false.
     */
    private void reload() {
        List mails = MailClient.mails(root);
        boolean selectionMissing = mailIndex(mails, selectedId) < 0;
        boolean selectionChanged = false;
        if (selectionMissing) {
            selectedId = mails.isEmpty() ? 0
                    : ((MailClient.MailSummary) mails.get(0)).id;
            selectionChanged = selectedId > 0;
        }
        listOffset = resolveListOffset(listOffset, mails.size(),
                mailIndex(mails, selectedId), selectionChanged);
        for (int i = 0; i < rows.length; i++) {
            int index = listOffset + i;
            // Rows beyond the end of the list get null, which hides and disables them.
            MailClient.MailSummary mail = index < mails.size()
                    ? (MailClient.MailSummary) mails.get(index) : null;
            rows[i].setMail(mail, mail != null && mail.id == selectedId);
        }
        // For 12 mails this is 4; with 8 or fewer mails it is 0 and the bar cannot move.
        int maximum = Math.max(0, mails.size() - VISIBLE_ROWS);
        if (mailScrollBar.getMaximum() != maximum) {
            mailScrollBar.setMaximum(maximum);
        }
        // Both values are compared before they are set, so an unchanged bar is left alone.
        if (mailScrollBar.getValue() != listOffset) {
            mailScrollBar.setValue(listOffset);
        }
        status = "未读 " + MailClient.unread(root) + " 封";
        // Only an automatic selection asks for detail here; a clicked row already asked in
        // selectMailRow.
        if (selectionChanged) {
            MailClient.requestDetail(root, selectedId);
        }
        repaint();
    }

    /**
     * Other commands are ignored. Neither button changes local state, so the window changes only
     * when MailClient later reports new data.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if ("claimAll".equals(command)) {
            MailClient.claimAll(root);
        } else if ("deleteRead".equals(command)) {
            MailClient.deleteRead(root);
        }
    }

    /**
     * The window background and the frames are drawn first and the child widgets last through
     * super.paintTo, so the rows, the bar and the buttons appear on top.
     */
    @Override
    public void paintTo(RenderCanvas c) {
        GameContext.drawWindow(c, WINDOW_TITLE, getWidth(),
                getHeight());
        c.shadeRect(4, 50, 150,
                262, 0x40000000);
        c.drawFrame(4, 50, 150,
                262, 0xFF684434);
        c.shadeRect(158, 50, 222,
                262, 0x40000000);
        c.drawFrame(158, 50, 222,
                262, 0xFF684434);

        c.drawString("收件箱", 8, 33, 0xFFDCE070);
        c.drawString(trim(status, 17), 160, 33,
                0xFFDCE070);
        c.drawString("邮件数量：" + MailClient.mails(root).size(),
                12, 301, 0xFF8A8A8A);

        drawDetail(c);
        super.paintTo(c);
    }

    /**
     * Shows the placeholder when there is no detail yet or the detail belongs to another id, as it
     * does while a newly selected mail's request is pending. The money line is at y 221 and the
     * attachments start at 242, 17 pixels apart.
     */
    private void drawDetail(RenderCanvas c) {
        MailClient.MailDetail detail = MailClient.detail(root);
        if (detail == null || detail.id != selectedId) {
            c.drawString("请选择一封邮件",
                    166, 68, 0xFF8A8A8A);
            return;
        }
        c.drawString(trim(detail.subject, 14), 166,
                64, 0xFFDCE070);
        c.drawString("来自：" + trim(detail.sender, 11), 166,
                86, 0xFFFFFFFF);
        drawWrapped(c, detail.body, 166, 111, 14, 6);
        int y = 221;
        c.drawString("金币：" + detail.money + " 元宝：" + detail.treasure,
                166, y, 0xFFFFFFFF);
        y += 21;
        for (int i = 0; i < detail.attachments.size(); i++) {
            MailClient.Attachment item = (MailClient.Attachment)
                    detail.attachments.get(i);
            c.drawString(trim(item.name, 10) + " × " + item.amount,
                    166, y, 0xFFFFFFFF);
            y += 17;
        }
        c.drawString(detail.claimed ? "附件已领取" : "附件未领取",
                166, 302,
                detail.claimed ? 0xFF8A8A8A : 0xFF00FF00);
    }

    /**
     * Breaks a line at a newline or after chars characters, and skips the newline itself. Example
     * with chars 14: "abc\n" followed by the 18 letters d..u draws "abc", then the 14 letters
     * d..q, then "rstu", 18 pixels apart. Lines after maximum are dropped.
     */
    private static void drawWrapped(RenderCanvas c, String text, int x,
                                    int y, int chars, int maximum) {
        if (text == null) {
            return;
        }
        int start = 0;
        for (int line = 0; line < maximum && start < text.length();
             line++) {
            int newline = text.indexOf('\n', start);
            int end = Math.min(text.length(), start + chars);
            if (newline >= start && newline < end) {
                end = newline;
            }
            c.drawString(text.substring(start, end), x, y + line * 18,
                    0xFFFFFFFF);
            start = end;
            if (start < text.length() && text.charAt(start) == '\n') {
                start++;
            }
        }
    }

    private ActionButton grayButton(String label, String command, int x,
                                    int y, int width) {
        return GoldButtons.create(2, label, command,
                this, x, y, width, GRAY_BUTTON_CONTROL_HEIGHT);
    }

    /**
     * Gives the up arrow, the down arrow and the thumb three sprite regions each from
     * GameContext.uiAtlas; the thumb's middle slot is null.
     */
    private void configureNativeScrollBar(ScrollBar scrollBar) {
        Paintable[] images = new Paintable[3];
        images[0] = new SpriteFrame(GameContext.uiAtlas, 194, 42,
                16, 16);
        images[1] = new SpriteFrame(GameContext.uiAtlas, 210, 42,
                16, 16);
        images[2] = new SpriteFrame(GameContext.uiAtlas, 226, 42,
                16, 16);
        scrollBar.setUpImages(images);
        images[0] = new SpriteFrame(GameContext.uiAtlas, 194, 72,
                16, 16);
        images[1] = new SpriteFrame(GameContext.uiAtlas, 210, 72,
                16, 16);
        images[2] = new SpriteFrame(GameContext.uiAtlas, 226, 72,
                16, 16);
        scrollBar.setDownImages(images);
        images[0] = new SpriteFrame(GameContext.uiAtlas, 159, 45,
                14, 40);
        images[1] = null;
        images[2] = new SpriteFrame(GameContext.uiAtlas, 175, 45,
                14, 40);
        scrollBar.setThumbImages(images);
    }

    /**
     * Indexes past the end, which belong to hidden rows, are ignored. The detail is requested
     * before reload, and because the id is then present in the list, reload does not request it
     * again.
     */
    private void selectMailRow(int visibleIndex) {
        List mails = MailClient.mails(root);
        int index = listOffset + visibleIndex;
        if (index < 0 || index >= mails.size()) {
            return;
        }
        selectedId = ((MailClient.MailSummary) mails.get(index)).id;
        MailClient.requestDetail(root, selectedId);
        reload();
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent event) {
        if (event.getAdjustable() == mailScrollBar) {
            // The bar's value becomes the offset directly; reload then clamps it into range.
            listOffset = event.getValue();
            reload();
        }
    }

    /**
     * direction is the wheel rotation. Example: with 10 mails and offset 2, +1 gives min(2, 3) =
     * 2, nothing changes and no reload runs.
     */
    private void scrollList(int direction) {
        int maxOffset = Math.max(0,
                Math.min(Math.max(0, MailClient.mails(root).size()
                        - VISIBLE_ROWS), listOffset + direction));
        if (maxOffset != listOffset) {
            listOffset = maxOffset;
            mailScrollBar.setValue(listOffset);
            reload();
        }
    }

    @Override
    protected void processMouseWheelEvent(java.awt.event.MouseWheelEvent event) {
        // Wheel scrolling only applies over the mail list area
        if (event.getX() >= 4
                && event.getX() < 154
                && event.getY() >= 50
                && event.getY() < 312) {
            // The accepted rectangle, x 4..153 and y 50..311, is the list frame drawn in paintTo
            // at (4, 50) with size 150 x 262.
            scrollList(event.getWheelRotation());
            event.consume();
            return;
        }
        super.processMouseWheelEvent(event);
    }

    /**
     * Without a changed selection, the offset is only clamped to 0..count-8. Example: 20 items,
     * current offset 0 and selected index 10 give 10 - 8 + 1 = 3, within the maximum of 12, so
     * rows 3..10 are shown.
     */
    public static int resolveListOffset(int currentOffset, int itemCount,
                                        int selectedIndex,
                                        boolean selectionChanged) {
        int maximum = Math.max(0, itemCount - VISIBLE_ROWS);
        int offset = Math.max(0, Math.min(maximum, currentOffset));
        if (!selectionChanged || selectedIndex < 0) {
            return offset;
        }
        if (selectedIndex < offset) {
            offset = selectedIndex;
        } else if (selectedIndex >= offset + VISIBLE_ROWS) {
            offset = selectedIndex - VISIBLE_ROWS + 1;
        }
        return Math.max(0, Math.min(maximum, offset));
    }

    /**
     * Returns -1 when no mail has that id; reload treats that as a missing selection.
     */
    private static int mailIndex(List mails, int mailId) {
        for (int i = 0; i < mails.size(); i++) {
            if (((MailClient.MailSummary) mails.get(i)).id == mailId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the close button class by name through its no-argument constructor. Any failure
     * becomes an IllegalStateException, so the MailPanel constructor fails and toggleNow prints
     * the error instead of adding a panel.
     */
    private void addNativeCloseButton() {
        try {
            Class type = Class.forName("app.ui.panel.CloseButton");
            java.lang.reflect.Constructor constructor =
                    type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Component button = (Component) constructor.newInstance();
            button.setBounds(NATIVE_CLOSE_X, NATIVE_CLOSE_Y,
                    NATIVE_CLOSE_SIZE, NATIVE_CLOSE_SIZE);
            add(button);
        } catch (Throwable ex) {
            throw new IllegalStateException("无法创建原生邮箱关闭按钮", ex);
        }
    }

    public static boolean handleFriendMouse(Object root, String panel,
                                            int row) {
        return false;
    }

    /**
     * Null becomes "". Longer text is cut to limit characters plus "…", so "abcdefghij" with limit
     * 7 becomes "abcdefg…".
     */
    private static String trim(String value, int limit) {
        if (value == null) {
            return "";
        }
        return value.length() <= limit ? value
                : value.substring(0, limit) + "…";
    }

    /**
     * One of the eight fixed rows; it shows the mail at listOffset + rowIndex, which reload
     * assigns on every refresh.
     */
    private final class MailRow extends Widget {
        private final int rowIndex;
        private final TextLabel label = new TextLabel("", 0xFFFFD461);
        private boolean selected;

        MailRow(int rowIndex) {
            this.rowIndex = rowIndex;
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        }

        /**
         * An empty row is also disabled, so its clicks are ignored. The label is a dot prefix for
         * unread mail, the subject cut to 7 characters, and an attachment tag when the mail has
         * attachments.
         */
        void setMail(MailClient.MailSummary mail, boolean selected) {
            this.selected = selected;
            if (mail == null) {
                label.setText("");
                setEnabled(false);
                setVisible(false);
            } else {
                String prefix = mail.read ? "" : "● ";
                label.setText(prefix + trim(mail.subject, 7)
                        + (mail.hasAttachments ? " [附]" : ""));
                setEnabled(true);
                setVisible(true);
            }
            repaint();
        }

        @Override
        protected void processMouseEvent(MouseEvent event) {
            // A row is selected only on a release inside its own bounds while enabled; every mouse
            // event still repaints it.
            if (event.getID() == MouseEvent.MOUSE_RELEASED
                    && isEnabled()
                    && contains(event.getX(), event.getY())) {
                selectMailRow(rowIndex);
            }
            repaint();
            super.processMouseEvent(event);
        }

        @Override
        public void paintTo(RenderCanvas c) {
            // The dark base is drawn first and the selection tint over it. The label is centred
            // vertically, and its y is clamped at 0 when the label is taller than the row.
            c.shadeRect(0, 0, getWidth(), getHeight(), 0xBF000000);
            if (selected) {
                c.shadeRect(0, 0, getWidth(), getHeight(), 0xFF007F8A);
            }
            c.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1,
                    0xFF000000);
            label.paint(c, 8, Math.max(0, (getHeight()
                    - label.getHeight()) / 2), 0, 0);
            super.paintTo(c);
        }
    }
}
