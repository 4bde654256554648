package app.ui.panel;

import app.control.GameController;
import app.equipment.QuestItem;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Widget;
import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * The quest log (the bottom bar's 任务): the accepted quests by id, a completed quest marked as
 * such; a press selects one, whose 提交, 放弃 and 详情 send 544, 545 and 546. The same quests
 * are tracked on the game screen, under the minimap.
 */
public final class QuestPanel extends BasePanel implements ActionListener {

    private final GameController controller;
    /**
     * completed holds quests that are also in quests; both are searched with indexOf.
     */
    private final Vector quests = new Vector();
    private final Vector completed = new Vector();
    private QuestItem selected;

    /** The tracked quests, one line each; GameContext adds it beside the window. */
    final Widget tracker = new Widget() {
        public void paintTo(RenderCanvas canvas) {
            // At most 8 lines, 16 apart, fit the 130-high tracker.
            for (int i = 0, n = quests.size(); i < n && i < 8; ++i) {
                QuestItem quest = (QuestItem) quests.get(i);
                boolean done = completed.indexOf(quest) >= 0;
                GameContext.drawField(canvas, quest.name + (done ? " (完成)" : ""), 0, i * 16,
                        done ? 0xFF40FF40 : 0xFFFFE080);
            }
        }
    };

    QuestPanel(GameController controller) {
        this.controller = controller;
        this.setSize(280, 300);
        this.setMovable(true);
        this.setVisible(false);
        // Right of the bag's place, as the NPC windows.
        this.setLocation(AttributePanel.WIDTH + 244, 40);
        this.tracker.setBounds(848, 112, 156, 130);
        this.add(ActionButton.create(2, "关闭", "close", this, this.getWidth() - 56, 6, 44, 19));
        String[] labels = {"提交", "放弃", "详情"};
        for (int i = 0; i < labels.length; ++i) {
            // The commands quest0, quest1 and quest2 match 提交, 放弃 and 详情 in actionPerformed.
            this.add(ActionButton.create(2, labels[i], "quest" + i, this, 8 + i * 52, this.getHeight() - 25, 44, 19));
        }
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    private QuestItem find(int id) {
        for (int i = 0, n = this.quests.size(); i < n; ++i) {
            QuestItem quest = (QuestItem) this.quests.get(i);
            if (quest.id == id) {
                return quest;
            }
        }
        return null;
    }

    public final void add(QuestItem quest) {
        this.quests.add(quest);
        this.changed();
    }

    public final void complete(int id) {
        QuestItem quest = this.find(id);
        // An unknown id is ignored, and a quest already marked is not added twice.
        if (quest != null && this.completed.indexOf(quest) < 0) {
            this.completed.add(quest);
            this.changed();
        }
    }

    /** Message 545: the quest is dropped (abandoned or handed in). */
    public final void remove(int id, int action) {
        QuestItem quest = this.find(id);
        if (quest != null) {
            this.quests.remove(quest);
            this.completed.remove(quest);
            this.changed();
        }
    }

    /** Message 546: the hero's quest list was read; it is the list shown. */
    public final void refresh() {
        this.quests.clear();
        this.quests.addAll(this.controller.getPlayer().quests.entries);
        super.refresh();
        this.changed();
    }

    /** Message 569 (the hero's hp): the tracked quests are drawn again. */
    public final void refreshTracking() {
        this.tracker.repaint();
    }

    /** The window and the tracked lines are drawn again. */
    private void changed() {
        this.repaint();
        this.tracker.repaint();
    }

    /**
     * The quest requests carry a string; the quest's id as text is this project's choice, as the
     * replies name quests by id.
     */
    public final void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if ("close".equals(command)) {
            this.setVisible(false);
        } else if (this.selected != null) {
            String id = String.valueOf(this.selected.id);
            if ("quest0".equals(command)) {
                this.controller.getServer().sendSubmitQuest(id);
            } else if ("quest1".equals(command)) {
                this.controller.getServer().sendAbandonQuest(id);
            } else {
                this.controller.getServer().sendQuestInfo(id);
            }
        }
    }

    protected final void processMouseEvent(MouseEvent event) {
        // Rows are 18 high from y 30. Java division makes (20 - 30) / 18 equal 0, so only the y >=
        // 30 test keeps presses above the list out.
        int row = (event.getY() - 30) / 18;
        // Thirteen rows, the same limit paintTo draws.
        if (event.getID() == MouseEvent.MOUSE_PRESSED && event.getY() >= 30 && row < this.quests.size() && row < 13) {
            this.bringToFront();
            this.selected = (QuestItem) this.quests.get(row);
            this.repaint();
            // A press on a row is not passed to super.
            return;
        }
        super.processMouseEvent(event);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "任务", this.getWidth(), this.getHeight());
        for (int i = 0, n = this.quests.size(); i < n && i < 13; ++i) {
            QuestItem quest = (QuestItem) this.quests.get(i);
            boolean done = this.completed.indexOf(quest) >= 0;
            if (quest == this.selected) {
                canvas.shadeRect(4, 32 + i * 18, this.getWidth() - 8, 17, 0xFF3C4A64);
            }
            GameContext.drawField(canvas, quest.name + (done ? " (完成)" : ""), 8, 34 + i * 18,
                    done ? 0xFF40FF40 : 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }
}
