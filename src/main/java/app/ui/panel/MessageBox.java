package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;

/**
 * The message box (the controller's getMessages): system lines at the lower left of the screen,
 * announcements and banners at the top, and clickable notices (whispers, requests) stacked on the
 * right. Lines fade after a while; notices stay until clicked. The first commit's NotificationPanel
 * is the same thing under other names (showToast = add, showRightToast = show, showBottomToast =
 * announce, getPanel = getBoard); the callers use this, the fuller one.
 */
public final class MessageBox extends Widget {

    /**
     * A ninth line pushes out the oldest, so at most eight system lines are ever kept.
     */
    private static final int MAX_LINES = 8;
    /**
     * Lifetimes are in milliseconds and are compared with tick's now minus the wall-clock time a
     * Line was made, so tick must be given System.currentTimeMillis time.
     */
    private static final long LINE_LIFETIME = 10000L;
    private static final long BANNER_LIFETIME = 6000L;
    private static final int LINE_HEIGHT = 16;

    /**
     * Slots 0 to lineCount - 1 hold the lines oldest first; tick relies on that order.
     */
    private final Line[] lines = new Line[MAX_LINES];
    private int lineCount;
    private Line banner;
    private final Board board = new Board();

    private static final class Line {
        final String text;
        final int background;
        final int color;
        final long shownAt;

        Line(String text, int background, int color) {
            this.text = text;
            this.background = background;
            this.color = color;
            this.shownAt = System.currentTimeMillis();
        }
    }

    /** The broadcast board: each broadcast is kept and its text shown as an announcement. */
    public final class Board {
        private final java.util.ArrayList<Object[]> entries = new java.util.ArrayList<Object[]>();

        public final void add(String sender, String content, String text, int skillId, int x, int y, int bossId) {
            // Locks the outer box, the same lock its show, announce and tick methods use.
            synchronized (MessageBox.this) {
                entries.add(new Object[] { sender, content, text, new Integer(skillId), new Integer(x), new Integer(y), new Integer(bossId) });
                // Only the last 20 broadcasts are kept; the oldest goes first.
                if (entries.size() > 20) {
                    entries.remove(0);
                }
            }
            // Called outside the block; announce takes the box's lock itself.
            announce(text, -1627389952, -256);
        }
    }

    public final Board getBoard() {
        return board;
    }

    /** A plain white system line. */
    public final void showLine(String text) {
        show(text, -1627389952, -1);
    }

    /** A system line with a background and a text colour. */
    public final synchronized void show(String text, int background, int color) {
        if (lineCount == MAX_LINES) {
            System.arraycopy(lines, 1, lines, 0, MAX_LINES - 1);
            lineCount--;
        }
        lines[lineCount++] = new Line(text, background, color);
        repaint();
    }

    /**
     * Adds a line (a String) or a notice widget (NoticeDialog, RequestDialog). Notices stack on the
     * right, newest on top; a RequestDialog stays hidden until its notice is clicked.
     */
    public final synchronized void add(Object entry) {
        if (entry instanceof Widget) {
            Widget widget = (Widget) entry;
            // A request dialog is centred in the box and stays hidden until openRequest finds it
            // by name.
            if (widget instanceof RequestDialog) {
                widget.setVisible(false);
                widget.setLocation((getWidth() - widget.getWidth()) / 2, (getHeight() - widget.getHeight()) / 2);
            }
            // Index 0 makes the new widget the first child, and layoutNotices places the first
            // notice lowest, with older ones above it.
            add(widget, 0);
            layoutNotices();
        } else if (entry != null) {
            showLine(entry.toString());
        }
    }

    /** A notice passed with its own type (add(notice)) is laid out like any other entry. */
    public final java.awt.Component add(java.awt.Component component) {
        // The cast picks add(Object), so this overload does not call itself.
        add((Object) component);
        return component;
    }

    /** Shows the hidden request dialog whose key is the given name. */
    final synchronized void openRequest(String key) {
        for (int i = 0; i < getComponentCount(); i++) {
            Object child = getComponent(i);
            // Only the first match is opened, and a key with no match does nothing. The key must
            // not be null.
            if (child instanceof RequestDialog && key.equals(((RequestDialog) child).getName())) {
                ((RequestDialog) child).setVisible(true);
                ((RequestDialog) child).bringToFront();
                return;
            }
        }
    }

    final synchronized void layoutNotices() {
        // Stacking starts 200 pixels above the bottom with 4-pixel gaps. With a height of 600, two
        // 20-high notices sit at 380 and 356.
        int y = getHeight() - 200;
        for (int i = 0; i < getComponentCount(); i++) {
            Object child = getComponent(i);
            // Only notices are stacked; request dialogs keep their centred place.
            if (child instanceof NoticeDialog) {
                NoticeDialog notice = (NoticeDialog) child;
                notice.setLocation(getWidth() - notice.getWidth() - 8, y - notice.getHeight());
                y -= notice.getHeight() + 4;
            }
        }
        repaint();
    }

    /** A large line at the top of the screen. */
    public final synchronized void announce(String text, int background, int color) {
        banner = new Line(text, background, color);
        repaint();
    }

    /** The same top line, used for short state changes such as the fight mode. */
    public final void showBanner(String text, int background, int color) {
        announce(text, background, color);
    }

    public final void tick(long now) {
        synchronized (this) {
            boolean changed = false;
            // Stops at the first line still young, since later lines are newer.
            while (lineCount > 0 && now - lines[0].shownAt > LINE_LIFETIME) {
                System.arraycopy(lines, 1, lines, 0, MAX_LINES - 1);
                lines[--lineCount] = null;
                changed = true;
            }
            if (banner != null && now - banner.shownAt > BANNER_LIFETIME) {
                banner = null;
                changed = true;
            }
            if (changed) {
                repaint();
            }
        }
        super.tick(now);
    }

    /** Clicks reach the game except on notices and open dialogs. */
    public final boolean contains(int x, int y) {
        for (int i = 0; i < getComponentCount(); i++) {
            java.awt.Component child = getComponent(i);
            if (child.isVisible() && child.getBounds().contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    public final void paintTo(RenderCanvas canvas) {
        synchronized (this) {
            if (banner != null) {
                int w = TextLabel.measureText(banner.text);
                int x = (getWidth() - w) / 2;
                canvas.shadeRect(x - 6, 58, w + 12, LINE_HEIGHT + 4, banner.background);
                canvas.drawString(banner.text, x, 60, banner.color);
            }
            // Lines end 220 pixels above the bottom. With a height of 600, three lines are drawn
            // at 332, 348 and 364.
            int y = getHeight() - 220 - lineCount * LINE_HEIGHT;
            for (int i = 0; i < lineCount; i++) {
                int w = TextLabel.measureText(lines[i].text);
                canvas.shadeRect(6, y - 2, w + 8, LINE_HEIGHT, lines[i].background);
                canvas.drawString(lines[i].text, 10, y, lines[i].color);
                y += LINE_HEIGHT;
            }
        }
        // Children are painted after the lines, so notices lie over the text.
        super.paintTo(canvas);
    }
}
