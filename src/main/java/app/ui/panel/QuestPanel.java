package app.ui.panel;

import app.equipment.QuestItem;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import java.util.Vector;

/** The quest log: the accepted quests by id, a completed quest marked as such. */
public final class QuestPanel extends BasePanel {

    private final Vector quests = new Vector();
    private final Vector completed = new Vector();

    QuestPanel() {
        this.setSize(280, 300);
        this.setMovable(true);
        this.setVisible(false);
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
        this.repaint();
    }

    public final void complete(int id) {
        QuestItem quest = this.find(id);
        if (quest != null && this.completed.indexOf(quest) < 0) {
            this.completed.add(quest);
            this.repaint();
        }
    }

    /** Message 545: the quest is dropped (abandoned or handed in). */
    public final void remove(int id, int action) {
        QuestItem quest = this.find(id);
        if (quest != null) {
            this.quests.remove(quest);
            this.completed.remove(quest);
            this.repaint();
        }
    }

    public final void refresh() {
        super.refresh();
        this.repaint();
    }

    /** The tracking lines depend on the hero's state; they are drawn again. */
    public final void refreshTracking() {
        this.repaint();
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "任务", this.getWidth(), this.getHeight());
        for (int i = 0, n = this.quests.size(); i < n && i < 14; ++i) {
            QuestItem quest = (QuestItem) this.quests.get(i);
            boolean done = this.completed.indexOf(quest) >= 0;
            GameContext.drawField(canvas, quest.name + (done ? " (完成)" : ""), 8, 34 + i * 18,
                    done ? 0xFF40FF40 : 0xFFFFFFFF);
        }
        super.paintTo(canvas);
    }
}
