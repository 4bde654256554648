package app.ui.panel;

import app.control.GameController;
import app.ui.Widget;

/**
 * The hotbar: ten numbered slots (keys 1-0) and the two potion slots 10 (HP) and 11 (MP), 28 px
 * apart.
 */
public final class ShortcutBar extends Widget {

    final GameController controller;
    final ShortcutSlot[] slots = new ShortcutSlot[12];

    ShortcutBar(GameController controller) {
        this.controller = controller;
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = new ShortcutSlot(this, i);
            // Slot i sits at x = i*28 and is 24 px wide, leaving a 4 px gap.
            this.slots[i].setBounds(i * 28, 0, 24, 24);
            this.add(this.slots[i]);
        }
        // 12*28 - 4 = 332, so the bar ends at the last slot's right edge.
        this.setSize(this.slots.length * 28 - 4, 24);
    }

    /** Binds the slot again from the hero's shortcut table. */
    public final void refreshShortcut(int slot) {
        app.model.Hero.Shortcuts shortcuts = this.controller.getPlayer().shortcuts;
        this.slots[slot].useSlot(shortcuts.values[slot], shortcuts.kinds[slot]);
    }

    /** Binds every slot again from the hero's shortcut table. */
    public final void refresh() {
        for (int i = 0; i < this.slots.length; ++i) {
            this.refreshShortcut(i);
        }
    }

    /** Uses the numbered slot labelled with this key: '1' is slot 0 and '0' slot 9. */
    public final void useKey(char key) {
        // The key must be a digit: '1' maps to (1 + 9) % 10 = 0, and '0' maps to 9.
        this.slots[(key - '0' + 9) % 10].activate();
    }

    /**
     * Advances the recast meter of every skill of the hero: recastTime grows from 0 at the cast
     * (lastUse) to 24, the slot's height, once the skill's self cool time has passed. The scene
     * casts a skill only from 24 on.
     */
    @Override
    public final void tick(long now) {
        super.tick(now);
        app.model.Hero.SkillBook skills = this.controller.getPlayer().skills;
        for (int i = 0; i < skills.size(); ++i) {
            app.equipment.Skill skill = skills.get(i);
            // A skill with no cool time is always at 24. With a 3000 ms cool time, 1500 ms after
            // the cast gives 12. The long arithmetic keeps a large elapsed time from overflowing.
            skill.recastTime = skill.selfCoolTime <= 0 ? 24
                    : (int) Math.min(24L, (now - skill.lastUse) * 24L / skill.selfCoolTime);
        }
    }

    /** The bag changed: the item slots count their items again. */
    public final void update() {
        for (int i = 0; i < this.slots.length; ++i) {
            // Only slots with a positive id are bound again, always with kind 1.
            if (this.slots[i].id > 0) {
                this.slots[i].useSlot(this.slots[i].id, 1);
            }
        }
    }
}
