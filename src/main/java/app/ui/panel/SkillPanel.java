package app.ui.panel;

import app.control.GameController;
import app.equipment.Skill;
import app.model.Hero;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TooltipSource;
import java.awt.event.MouseEvent;

/**
 * The hero's skills, one row each; a skill is dragged from here onto the shortcut bar. A bag item
 * dropped here is used on the skill row under it (529: u8 bag slot, i32 row, -1 off the rows), as
 * this project reads 529 after its replies: 555 adds a book's experience to the skill at an index
 * and names the book's bag slot, 529 is a skill learned.
 */
public final class SkillPanel extends BasePanel implements TooltipSource, Renderable {

    /**
     * Row pitch in pixels; the rows start 31 below the top, under the title strip.
     */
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

    /**
     * A row the skill list does not have reads as no skill, through the caught exception.
     */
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

    /**
     * Either end of a drag clears the selection, so a later drag does not carry an old skill.
     */
    public final void onDragAccepted() {
        this.selected = null;
    }

    public final void onDragDiscarded() {
        this.selected = null;
    }

    public final void acceptDrop(TooltipSource source, int x, int y) {
        InventoryPanel bag = this.controller.getContext().getInventory();
        if (source == bag && bag.selectedSlot >= 0 && bag.selectedSlot < InventoryPanel.BAG_SLOTS) {
            // y is in the parent's coordinates. A drop above the rows gives -1; a drop 95 below
            // the top gives row (95 - 31) / 30 = 2.
            int row = y - this.getY() < 31 ? -1 : (y - this.getY() - 31) / ROW;
            // A row without a skill is sent as -1 too.
            this.controller.getServer().sendLearnSkill(bag.selectedSlot, this.skillAt(row) == null ? -1 : row);
            source.onDragAccepted();
        } else {
            source.onDragDiscarded();
        }
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "技能", this.getWidth(), this.getHeight());
        Skill skill;
        // Stops at the first row with no skill, and after ten rows, which fill 31 + 10 * 30 = 331
        // of the 340 pixels.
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
        // The title strip above y 30, and every event but a press, goes to the base panel.
        if (y < 30 || event.getID() != MouseEvent.MOUSE_PRESSED) {
            super.processMouseEvent(event);
            return;
        }
        this.bringToFront();
        // Division truncates toward zero, so y 30 still picks row 0.
        this.selected = this.skillAt((y - 31) / ROW);
        // A press below the last skill shows nothing.
        if (this.selected != null) {
            this.dragIcon.setSkill(this.selected);
            this.showOverlay(this.dragIcon, this, event.getX(), y);
        }
    }
}
