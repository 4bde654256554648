package app.ui.panel;

import app.control.GameController;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.util.PacketBuffer;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The player list (GM command "playerList"): one PlayerRow per player in six columns. A right
 * click on a row opens the menu for that player.
 */
public final class PlayerTable extends BasePanel implements ActionListener {

    static final int[] columnWidths = {90, 80, 70, 40, 70, 40};
    // PlayerRow passes the items as the menu's labels and the labels as its commands.
    static final String[] menuItems = {"密语"};
    static final String[] menuLabels = {"whisper"};
    static final String[] selfMenuItems = {"密语", "加为好友"};
    static final String[] selfMenuLabels = {"whisper", "addFriend"};

    final GameController controller;
    /** The row whose menu was opened last. */
    PlayerRow selectedRow;

    PlayerTable(GameController controller) {
        this.controller = controller;
        this.setSize(400, 300);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.add(new CloseButton());
        // The close button is child 0, and readFrom keeps index 0 when it clears the rows.
        this.getChild(0).setBounds(this.getWidth() - 20, 6, 15, 15);
        this.setVisible(false);
    }

    /**
     * Message 2567, the list: i16 count, then one PlayerRow record each (the code and the count are
     * this project's choice; the record is PlayerRow's). The rows replace the old ones.
     */
    public final void readFrom(PacketBuffer buf) {
        // Removes every row but leaves the close button at index 0.
        while (this.getComponentCount() > 1) {
            this.remove(1);
        }
        // The count is read once; zero or a negative count adds no rows. Rows are 20 high from y
        // 30.
        for (int i = 0, n = buf.readShort(); i < n; ++i) {
            PlayerRow row = new PlayerRow(this, buf);
            row.setBounds(5, 30 + i * 20, this.getWidth() - 10, 20);
            this.add(row);
        }
    }

    public final void actionPerformed(ActionEvent event) {
        PlayerRow row = this.selectedRow;
        // Menu commands with no row chosen are ignored.
        if (row == null) {
            return;
        }
        String command = event.getActionCommand();
        if ("whisper".equals(command)) {
            this.controller.getSession().getChat().startWhisper(row.getName());
        } else if ("addFriend".equals(command)) {
            this.controller.getServer().sendAddFriend(row.getName());
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "玩家列表", this.getWidth(), this.getHeight());
        super.paintTo(canvas);
    }
}
