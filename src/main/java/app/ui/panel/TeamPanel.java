package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.Widget;

/** The team members' bars: each member's level and hp out of max hp, by unit id. */
public final class TeamPanel extends Widget {

    private static final int MAX = 5;

    private final int[] ids = new int[MAX];
    private final int[] levels = new int[MAX];
    private final int[] hps = new int[MAX];
    private final int[] maxHps = new int[MAX];
    private int count;

    TeamPanel() {
        this.setSize(120, MAX * 24);
    }

    /** The member's row; a new id takes the next free row, or -1 when the team is full. */
    private int row(int id) {
        for (int i = 0; i < this.count; ++i) {
            if (this.ids[i] == id) {
                return i;
            }
        }
        if (this.count == MAX) {
            return -1;
        }
        this.ids[this.count] = id;
        return this.count++;
    }

    public final void updateHp(int id, int hp) {
        int i = this.row(id);
        if (i >= 0) {
            this.hps[i] = hp;
            this.repaint();
        }
    }

    public final void updateMaxHp(int id, int maxHp) {
        int i = this.row(id);
        if (i >= 0) {
            this.maxHps[i] = maxHp;
            this.repaint();
        }
    }

    public final void updateVitals(int id, int level, int maxHp) {
        int i = this.row(id);
        if (i >= 0) {
            this.levels[i] = level;
            this.maxHps[i] = maxHp;
            this.repaint();
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        for (int i = 0; i < this.count; ++i) {
            int y = i * 24;
            canvas.shadeRect(0, y, 120, 20, 0x80000000);
            int max = this.maxHps[i] > 0 ? this.maxHps[i] : 1;
            canvas.shadeRect(2, y + 12, Math.min(116, 116 * this.hps[i] / max), 6, 0xFFC02020);
            canvas.drawString("Lv" + this.levels[i], 2, y + 1, 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }
}
