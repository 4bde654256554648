package app.ui.panel;

import app.control.GameController;
import app.model.ClassNames;
import app.sprite.UnitSprite;
import app.ui.RenderCanvas;
import app.ui.Widget;
import app.util.ObjectList;

/**
 * The team window, left under the hero's bars: each member's name, level and hp out of max hp.
 * A member is a sender on the team channel (772), the one message that names the team. The hp
 * messages come by unit id for every player in sight: only the rows of members, found by the
 * name of the unit with that id, take them.
 */
public final class TeamPanel extends Widget {

    private static final int MAX = 5;

    private final GameController controller;
    private final String[] names = new String[MAX];
    private final int[] levels = new int[MAX];
    private final int[] hps = new int[MAX];
    private final int[] maxHps = new int[MAX];
    private int count;

    TeamPanel(GameController controller) {
        this.controller = controller;
        // Height holds the 18 px title and five 24 px rows: 138.
        this.setBounds(4, 150, 124, 18 + MAX * 24);
        this.add(new CloseButton());
        this.getChild(0).setBounds(this.getWidth() - 17, 2, 15, 15);
        this.setVisible(false);
    }

    /** The hero or the player in sight with the id or the name, or null. */
    private ClassNames unit(int id, String name) {
        ClassNames self = this.controller.getPlayer();
        // Matches by id or by name. Callers pass -1 to look up by name, and a null name so that
        // only the id counts.
        if (self.id == id || self.name.equals(name)) {
            return self;
        }
        ObjectList players = this.controller.getScene().getPlayers();
        for (int i = 0; i < players.size(); ++i) {
            ClassNames info = ((UnitSprite) players.get(i)).getInfo();
            if (info.id == id || info.name.equals(name)) {
                return info;
            }
        }
        return null;
    }

    /** A sender on the team channel: a new one takes the next free row and shows the window. */
    public final void addMember(String name) {
        // A name already listed keeps its row.
        for (int i = 0; i < this.count; ++i) {
            if (this.names[i].equals(name)) {
                return;
            }
        }
        // With five members, a new sender is not listed.
        if (this.count < MAX) {
            ClassNames info = this.unit(-1, name);
            // A member out of sight starts at level and hp 0 until that unit's messages come.
            if (info != null) {
                this.levels[this.count] = info.level;
                this.hps[this.count] = info.hp;
                this.maxHps[this.count] = info.maxHp;
            }
            this.names[this.count++] = name;
            this.setVisible(true);
            this.repaint();
        }
    }

    /** The member's row of the unit id, or -1 when that unit is no member. */
    private int row(int id) {
        ClassNames info = this.unit(id, null);
        // Rows are keyed by name, so the id first finds the unit and then its name.
        for (int i = 0; info != null && i < this.count; ++i) {
            if (this.names[i].equals(info.name)) {
                return i;
            }
        }
        return -1;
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
        canvas.shadeRect(0, 0, this.getWidth(), 18, 0x80000000);
        canvas.drawString("队伍", 4, 3, 0xFFFFE8A0);
        for (int i = 0; i < this.count; ++i) {
            int y = 18 + i * 24;
            canvas.shadeRect(0, y, 120, 20, 0x80000000);
            // A max hp of 0 or less divides by 1 instead. The bar is 116 px at full hp and is
            // clamped there: hp 30 of 60 gives 58 px.
            int max = this.maxHps[i] > 0 ? this.maxHps[i] : 1;
            canvas.shadeRect(2, y + 12, Math.min(116, 116 * this.hps[i] / max), 6, 0xFFC02020);
            canvas.drawString(this.names[i] + " Lv" + this.levels[i], 2, y + 1, 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }
}
