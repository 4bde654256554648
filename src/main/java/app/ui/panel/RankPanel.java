package app.ui.panel;

import app.control.GameController;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;
import app.util.PacketBuffer;
import game.ScoreRankClient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The ranking window: TopBarPanel "top:" commands send 2563 with the ranking id and the 2565 reply
 * fills it. Score ranks (12-14) are laid out by ScoreRankClient, which reads fields d (title),
 * e (header row) and f (row list) and calls a() (build), f.b() (clear) and f.a(row,..) (append).
 */
public final class RankPanel extends BasePanel implements ActionListener {

    private final GameController controller;
    /** The title. */
    String d = "";
    /** The column header row. */
    Widget e;
    /** The rows. */
    RowList f;

    RankPanel(GameController controller) {
        this.controller = controller;
        this.setSize(350, 300);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.setVisible(false);
    }

    /** Builds the header, the row list and the close button. */
    public final void a() {
        // Every child is removed first, so rebuilding drops any rows already shown.
        this.removeAll();
        this.e = new Widget();
        this.e.setBounds(4, 30, 342, 20);
        String[] names = {"排名", "名字", "数值", "密语"};
        // These x and width values match the row labels placed in readFrom.
        int[] x = {4, 40, 200, 290};
        int[] width = {36, 160, 90, 44};
        for (int i = 0; i < names.length; i++) {
            this.e.add(label(names[i], x[i], 4, width[i], 0xFFF7F404));
        }
        this.f = new RowList();
        this.f.setBounds(4, 50, 342, 220);
        CloseButton close = new CloseButton();
        close.setBounds(327, 7, 15, 15);
        this.add(this.e);
        this.add(this.f);
        this.add(close);
    }

    /**
     * The 2565 reply. Score ranks go to ScoreRankClient; the others are read here. Guess for those:
     * short type, short count, then per row a name string and an int value.
     */
    public final void readFrom(PacketBuffer buf) {
        // The header and list are built on the first reply if not yet there.
        if (this.f == null) {
            this.a();
        }
        // When ScoreRankClient returns true, the reply counts as handled and nothing is read here.
        if (ScoreRankClient.populate(this, buf)) {
            return;
        }
        int type = buf.readShort();
        int count = buf.readShort();
        this.d = ScoreRankClient.headTitle(type);
        // The old rows are cleared before the new ones are read.
        this.f.b();
        for (int i = 0; i < count; i++) {
            String name = buf.readString();
            int value = buf.readInt();
            Widget row = new Widget();
            row.setSize(330, 28);
            // The rank is the row's place in the reply, from 1.
            row.add(label(String.valueOf(i + 1), 4, 8, 36, 0xFFFFFFFF));
            row.add(label(name, 40, 8, 160, 0xFFFFFFFF));
            row.add(label(String.valueOf(value), 200, 8, 90, 0xFFFFFFFF));
            // The name follows the 8-character "whisper:" prefix that actionPerformed strips with
            // substring(8).
            row.add(ActionButton.create(1, "密语", "whisper:" + name, this, 290, 2, 44, 24));
            this.f.a(row, 0, 0, 0);
        }
        // Each reply shows the window and raises it.
        this.setVisible(true);
        this.bringToFront();
        this.repaint();
    }

    public final void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if (command != null && command.startsWith("whisper:") && this.controller != null) {
            this.controller.getContext().getWhisperPanel().open(command.substring(8));
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, this.d, this.getWidth(), this.getHeight());
        super.paintTo(canvas);
    }

    private static Component label(String text, int x, int y, int width, int color) {
        Widget label = new Widget();
        label.setAlignment(8);
        label.setIcon(new TextLabel(text, color));
        label.setBounds(x, y, width, 12);
        return label;
    }

    /** The rows, stacked top to bottom in the order added. */
    public static final class RowList extends Widget {
        /** The row widgets. */
        Object[] d = new Object[0];

        /** The number of rows. */
        public final int a() {
            return this.d.length;
        }

        /** Removes every row. */
        public final void b() {
            this.removeAll();
            this.d = new Object[0];
            this.repaint();
        }

        /** Appends a row below the others; the three ints are unused by the callers (all 0). */
        public final void a(Widget row, int unused1, int unused2, int unused3) {
            // The array grows by one on each append.
            Object[] rows = new Object[this.d.length + 1];
            System.arraycopy(this.d, 0, rows, 0, this.d.length);
            rows[this.d.length] = row;
            int y = 0;
            // A row starts below the sum of the earlier rows' heights; with 28-high rows the third
            // is at 56.
            for (int i = 0; i < this.d.length; i++) {
                y += ((Component) this.d[i]).getHeight();
            }
            row.setLocation(0, y);
            this.add(row);
            this.d = rows;
            this.repaint();
        }
    }
}
