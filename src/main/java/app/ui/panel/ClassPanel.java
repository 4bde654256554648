/*
 * Keeps the window's rows in arrival order in an ObjectList; the list messages replace it, add to
 * it, remove from it or change rows found by id, and each change that happens repaints. paintTo
 * draws the first twelve rows in four columns.
 */
package app.ui.panel;

import app.model.ClassNames;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.util.ObjectList;

/**
 * The list window of messages 1537 to 1546 (职业列表): one row per player (ClassNames) with
 * its level, rank and status; not the quest log, whose quests are QuestItems (543, 546). The
 * bottom bar's 职业 asks for it (1537).
 */
public final class ClassPanel extends BasePanel {

    /**
     * Each row is a ClassNames entry; its id is the key that find matches.
     */
    private final ObjectList rows = new ObjectList();

    ClassPanel() {
        this.setSize(300, 260);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.setVisible(false);
        // A 15×15 close button sits 23 px from the right edge, in the window's title bar.
        CloseButton close = new CloseButton();
        close.setBounds(this.getWidth() - 23, 7, 15, 15);
        this.add(close);
    }

    /** Message 1537: opens the window empty. */
    public final void reset() {
        // Unlike clear, this also shows the window and brings it to the front.
        this.rows.clear();
        this.setVisible(true);
        this.bringToFront();
    }

    public final void clear() {
        this.rows.clear();
        this.repaint();
    }

    /**
     * Replaces the whole list instead of merging into it.
     */
    public final void setClasses(ClassNames[] entries) {
        this.rows.clear();
        for (int i = 0; i < entries.length; ++i) {
            this.rows.add(entries[i]);
        }
        this.repaint();
    }

    public final void addClass(ClassNames entry) {
        this.rows.add(entry);
        this.repaint();
    }

    /**
     * Linear search; with duplicate ids only the first row in list order is found, so only it is
     * changed or removed.
     */
    private ClassNames find(int id) {
        for (int i = 0, n = this.rows.size(); i < n; ++i) {
            ClassNames entry = (ClassNames) this.rows.get(i);
            if (entry.id == id) {
                return entry;
            }
        }
        return null;
    }

    public final void removeClass(int id) {
        ClassNames entry = this.find(id);
        // An unknown id is ignored without a repaint.
        if (entry != null) {
            this.rows.remove(entry);
            this.repaint();
        }
    }

    public final void setClassLevel(int id, int level) {
        ClassNames entry = this.find(id);
        if (entry != null) {
            entry.level = level;
            this.repaint();
        }
    }

    /**
     * Rank messages carry the level too, so it is overwritten here.
     */
    public final void setClassRank(int id, int level, int rank) {
        ClassNames entry = this.find(id);
        if (entry != null) {
            entry.level = level;
            entry.rank = rank;
            this.repaint();
        }
    }

    public final void setClassStatus(int id, int status) {
        ClassNames entry = this.find(id);
        if (entry != null) {
            entry.status = status;
            this.repaint();
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "职业列表", this.getWidth(), this.getHeight());
        // At most 12 rows are drawn, the last at y 34 + 11 × 18 = 232 inside the 260 px window;
        // later rows stay in the list but are not shown.
        for (int i = 0, n = this.rows.size(); i < n && i < 12; ++i) {
            ClassNames entry = (ClassNames) this.rows.get(i);
            int y = 34 + i * 18;
            // Name, level, rank and status columns start at x 8, 120, 180 and 240.
            GameContext.drawField(canvas, entry.name, 8, y, 0xFFFFFFFF);
            canvas.drawString(String.valueOf(entry.level), 120, y, 0xFFFFFFFF);
            canvas.drawString(String.valueOf(entry.rank), 180, y, 0xFFFFFFFF);
            canvas.drawString(String.valueOf(entry.status), 240, y, 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }
}
