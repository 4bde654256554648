/*
 * Holds at most one shortcut payload, either an item or a skill, because each setter clears the
 * other field. As a fixed 24 by 24 Paintable, it lets overlays draw that payload: paint draws the
 * item when present, otherwise the skill icon, and it ignores its color and width arguments.
 */
package app.ui.panel;

import app.equipment.Item;
import app.equipment.Skill;
import app.ui.Paintable;
import app.ui.RenderCanvas;

/**
 * 槽位内容容器，保存可放入快捷栏的物品或技能，实现 {@link Paintable} 以复用绘制逻辑。
 */
public final class SlotContent implements Paintable {
    private Item item;
    private Skill skill;

    @Override
    public final int getHeight() {
        return 24;
    }

    @Override
    public final int getWidth() {
        return 24;
    }

    public final Item getItem() {
        return item;
    }

    public final Skill getSkill() {
        return skill;
    }

    public final boolean hasContent() {
        return item != null || skill != null;
    }

    public final void setItem(Item item) {
        this.item = item;
        this.skill = null;
    }

    public final void setSkill(Skill skill) {
        this.skill = skill;
        this.item = null;
    }

    @Override
    public final void paint(RenderCanvas gc, int x, int y, int color, int width) {
        if (item != null) {
            GameContext.drawItem(gc, item, x, y);
        } else if (skill != null) {
            GameContext.drawSkillIcon(gc, skill, x, y);
        }
    }
}
