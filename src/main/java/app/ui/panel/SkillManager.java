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
        // The skill is not stored here; only the skill panel and the bar are refreshed.
        this.context.getSkillPanel().repaint();
        this.context.getShortcutBar().update();
    }

    /**
     * Message 530 (i16 skill index, u8 effect type, i16 target): the skill was cast; the effect
     * plays on the target, the scene id of a monster, a player or the hero (unit ids are i16 in the
     * map messages and effect types 1-100 fit the byte: this project's reading).
     */
    public final void useSkill(Skill skill, int effect, int target) {
        if (skill != null) {
            // The cool-down counts from now; ShortcutBar.tick builds the meter from lastUse.
            skill.lastUse = System.currentTimeMillis();
            skill.period = skill.selfCoolTime;
        }
        // The effect plays even when skill is null.
        this.controller.getScene().playEffect(target, effect);
        this.context.getShortcutBar().update();
    }

    /** Copies the upgraded skill into the hero's skill with that id (or adds it if none). */
    public final void upgrade(int id, Skill skill) {
        Skill old = this.controller.getPlayer().skills.find(id);
        if (old != null) {
            // Copying keeps the hero's existing Skill object in the skill book.
            old.copyFrom(skill);
        } else {
            this.controller.getPlayer().skills.add(skill);
        }
        this.context.getSkillPanel().repaint();
        this.context.getShortcutBar().update();
    }
}
