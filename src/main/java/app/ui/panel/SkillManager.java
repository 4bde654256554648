package app.ui.panel;

import app.control.GameController;
import app.equipment.Skill;

/**
 * Keeps the skill panel and the shortcut bar in step with the hero's skills: a learned skill is
 * shown, a used skill starts its cool-down, an upgraded skill replaces the old one.
 */
public final class SkillManager {

    private final GameContext context;
    private final GameController controller;

    SkillManager(GameContext context, GameController controller) {
        this.context = context;
        this.controller = controller;
    }

    public final void add(Skill skill) {
        this.context.getSkillPanel().repaint();
        this.context.getShortcutBar().update();
    }

    /** Message 530: the skill was cast; {@code target} and {@code effect} come with it. */
    public final void useSkill(Skill skill, int target, int effect) {
        if (skill != null) {
            skill.lastUse = System.currentTimeMillis();
        }
        this.context.getShortcutBar().update();
    }

    /** Copies the upgraded skill into the hero's skill with that id (or adds it if none). */
    public final void upgrade(int id, Skill skill) {
        Skill old = this.controller.getPlayer().skills.find(id);
        if (old != null) {
            old.copyFrom(skill);
        } else {
            this.controller.getPlayer().skills.add(skill);
        }
        this.context.getSkillPanel().repaint();
        this.context.getShortcutBar().update();
    }
}
