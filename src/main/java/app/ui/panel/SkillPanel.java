package app.ui.panel;

import app.control.GameController;
import app.equipment.Skill;
import app.model.Hero;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.TooltipSource;
import java.awt.event.MouseEvent;

/** The hero's skills, one row each; a skill is dragged from here onto the shortcut bar. */
public final class SkillPanel extends BasePanel implements TooltipSource {

    private static final int ROW = 30;

    private final GameController controller;
    private final SlotContent dragIcon = new SlotContent();
    private Skill selected;

    SkillPanel(GameController controller) {
        this.controller = controller;
        this.setSize(220, 340);
        this.setLocation(0, 40);
        this.setMovable(true);
        this.setVisible(false);
        CloseButton close = new CloseButton();
        close.setBounds(this.getWidth() - 23, 7, 15, 15);
        this.add(close);
    }

    private Skill skillAt(int index) {
        Hero hero = this.controller.getPlayer();
        Skill skill = null;
        try {
            skill = hero.skills.get(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            // no skill in that row
        }
        return skill;
    }

    public final Object getDragData() {
        return this.selected;
    }

    public final void onDragAccepted() {
        this.selected = null;
    }

    public final void onDragDiscarded() {
        this.selected = null;
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "技能", this.getWidth(), this.getHeight());
        Skill skill;
        for (int i = 0; i < 10 && (skill = this.skillAt(i)) != null; ++i) {
            int y = 31 + i * ROW;
            GameContext.drawSlot(canvas, 6, y);
            GameContext.drawSkillIcon(canvas, skill, 8, y + 1);
            GameContext.drawField(canvas, skill.name, 40, y + 2, 0xFFFFFFFF);
            canvas.drawString("Lv" + skill.level, 40, y + 14, 0xFFFFE080);
        }
        super.paintTo(canvas);
    }

    protected final void processMouseEvent(MouseEvent event) {
        int y = event.getY();
        if (y < 30 || event.getID() != MouseEvent.MOUSE_PRESSED) {
            super.processMouseEvent(event);
            return;
        }
        this.bringToFront();
        this.selected = this.skillAt((y - 31) / ROW);
        if (this.selected != null) {
            this.dragIcon.setSkill(this.selected);
            this.showOverlay(this.dragIcon, this, event.getX(), y);
        }
    }
}
