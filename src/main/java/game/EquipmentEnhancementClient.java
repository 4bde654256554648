package game;

import app.equipment.Hero;
import app.equipment.Item;
import app.ui.panel.ActionButton;
import app.ui.panel.ForgePanel;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The enhancement level of equipment, read from the item name: "长剑+12" is level 12. The
 * quality border's glow tiers (10, 20, 30) and the hero's halo are taken from it. Also the forge's
 * (ForgePanel) client side: the prayer warning before an unprotected attempt, and the three
 * automation switches of mode 0 (automatic crystal, automatic prayer stone, automatic enhancement).
 */
public final class EquipmentEnhancementClient {

    /** The highest level shown. */
    public static final int MAX_LEVEL = 30;
    /** Goods ids of the crystal (天晶石) that every attempt uses and the prayer stone (祈祷宝石) that protects it. */
    public static final int CRYSTAL = 1433000809;
    public static final int PRAYER = 1333020200;

    /** The automation of each forge its controls were installed on. */
    private static final Map AUTOMATIONS = new WeakHashMap();
    /** "本次登录不再提醒" was chosen; "确认" lets the next attempt through once. */
    private static boolean warningSuppressed;
    private static boolean warningConfirmed;

    private EquipmentEnhancementClient() {
    }

    /**
     * The number after the last '+' of the name, at most MAX_LEVEL; 0 when the name has no such
     * suffix or the suffix is not a number. A very long number still counts as MAX_LEVEL.
     */
    public static int level(String name) {
        if (name == null) {
            return 0;
        }
        // The last '+' wins: "a+3+12" is 12, "长剑+" and "长剑+12a" are 0, "长剑+05" is 5.
        int plus = name.lastIndexOf('+');
        if (plus < 0 || plus == name.length() - 1) {
            return 0;
        }
        int level = 0;
        for (int i = plus + 1; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (c < '0' || c > '9') {
                return 0;
            }
            // Clamping at every digit keeps a long run of digits from overflowing int: "+999" is
            // 30.
            level = Math.min(MAX_LEVEL, level * 10 + (c - '0'));
        }
        return level;
    }

    /** The halo for an enhancement level: +10, +20 and +30 give 16, 17 and 18, a lower level the base. */
    public static int displayHaloIndex(int base, int level) {
        // Tested from the highest tier down, so 25 gives 17.
        return level >= 30 ? 18 : level >= 20 ? 17 : level >= 10 ? 16 : base;
    }

    /**
     * The hero's halo from the higher "+N" of the worn weapon and body armour; a broken item (no
     * durability left of a positive maximum) and the decorations do not count.
     */
    public static void applyLocalHeroHalo(app.model.Hero hero) {
        hero.aura = displayHaloIndex(hero.aura, Math.max(wornLevel(hero.equipment.pet), wornLevel(hero.equipment.primaryWeapon)));
    }

    private static int wornLevel(Item item) {
        // && binds before ||: an empty slot, or a damageable item that is not usable, counts as
        // level 0.
        return item == null || item.isDamageable() && !item.isUsable() ? 0 : level(item.name);
    }

    /** Adds the three switches to the forge, once; they act on its automation. */
    public static void installAutomationControls(Container forge) {
        // A second call for the same forge adds no more buttons.
        if (!AUTOMATIONS.containsKey(forge)) {
            AUTOMATIONS.put(forge, new Automation(forge));
        }
    }

    /** The forge was opened in a mode: the switches show only in mode 0, and no run goes on. */
    public static void onForgeModeOpened(Container forge, int mode) {
        Automation automation = (Automation) AUTOMATIONS.get(forge);
        if (automation != null) {
            automation.stopStrengthen();
            automation.crystal.setVisible(mode == 0);
            automation.prayer.setVisible(mode == 0);
            automation.strengthen.setVisible(mode == 0);
        }
    }

    /**
     * Runs before the forge acts on a command. Before an attempt of mode 0 ("ok", or "automatic"
     * from the run) the switched-on materials the forge lacks are put in from the bag; then an
     * unprotected "ok" (the equipment and a crystal, no prayer stone) is held back behind the
     * prayer warning: 确认 lets this one through, 取消 none, 本次登录不再提醒 this one and all later.
     */
    public static boolean shouldBlockForgeAction(final Object forge, ActionEvent event) {
        String command = event.getActionCommand();
        // For any other command the reflective read of "mode" never runs; for these two the forge
        // must have an Integer field "mode" declared in its own class.
        if (!"ok".equals(command) && !"automatic".equals(command) || ((Integer) field(forge, "mode")).intValue() != 0) {
            return false;
        }
        Automation automation = (Automation) AUTOMATIONS.get(forge);
        if (automation != null) {
            // Materials go in before the slots are read, so the check sees what was just put in.
            automation.putInMaterials();
        }
        Item[] slots = (Item[]) field(forge, "slots");
        // The warning needs equipment in slot 0 and a crystal; an "automatic" attempt never warns.
        boolean warn = shouldWarnForPrayer(slots[0] != null && find(slots, CRYSTAL) >= 0, find(slots, PRAYER) < 0,
                warningSuppressed, !"ok".equals(command), warningConfirmed);
        // A confirmation is spent on this check whether it warned or not; the 确认 callback sets it
        // and sends "ok" again, which passes here once.
        warningConfirmed = false;
        if (warn) {
            ForgePrayerWarningPanel.show(field(forge, "root"), new Runnable() {
                public void run() {
                    warningConfirmed = true;
                    dispatch(forge, "ok");
                }
            }, new Runnable() {
                // 取消 does nothing: the held-back attempt is dropped.
                public void run() {
                }
            }, new Runnable() {
                public void run() {
                    warningSuppressed = true;
                    dispatch(forge, "ok");
                }
            });
        }
        // True tells the caller the forge must not act on this event.
        return warn;
    }

    private static boolean shouldWarnForPrayer(boolean valid, boolean unprotected, boolean suppressed, boolean automatic,
            boolean confirmed) {
        return valid && unprotected && !suppressed && !automatic && !confirmed;
    }

    /**
     * After a result: each material kind (the prop's subtype) the attempt used loses one, from the
     * first used stack of that kind; a stack used up leaves its slot.
     */
    public static void syncForgeRemainingStacks(Object forge, boolean[] used) {
        Item[] slots = (Item[]) field(forge, "slots");
        Set kinds = new HashSet();
        for (int i = 0; i < slots.length; ++i) {
            // Only slots of type Hero count; kinds.add is false for a subtype already seen, so
            // only the first stack of each subtype loses one, and the count drops only when all
            // earlier tests hold.
            if (used[i] && slots[i] instanceof Hero && kinds.add(Integer.valueOf(((Hero) slots[i]).subType))
                    && --slots[i].count <= 0) {
                slots[i] = null;
            }
        }
    }

    /**
     * The forge shows a result (slot 0 holds the equipment after it, null when destroyed): the
     * used materials are counted down, and an automatic run goes on while the level was kept or
     * lowered and the materials last, or ends with one summary line.
     */
    public static void onForgeResult(ForgePanel forge, int before) {
        boolean[] used = new boolean[forge.slots.length];
        // Slot 0 holds the equipment and is never counted down.
        for (int i = 1; i < used.length; ++i) {
            used[i] = forge.slots[i] != null;
        }
        // Stacks are counted down even when no automatic run is going on.
        syncForgeRemainingStacks(forge, used);
        Automation automation = (Automation) AUTOMATIONS.get(forge);
        // A hidden forge starts no next attempt.
        if (automation == null || !automation.automaticStrengthen || !forge.isVisible()) {
            return;
        }
        Item equipment = forge.slots[0];
        // Destroyed equipment counts as level 0.
        int after = equipment == null ? 0 : level(equipment.name);
        automation.attempts++;
        // Every result is an attempt; only a kept or lowered level is a failure.
        if (after <= before) {
            automation.failures++;
        }
        // Refilled before the check, so a stack this attempt used up can be replaced from the bag.
        automation.putInMaterials();
        boolean crystal = find(forge.slots, CRYSTAL) >= 0;
        boolean prayer = find(forge.slots, PRAYER) >= 0;
        // Only a failure goes on; a success always ends the run.
        if (shouldContinueAfterResult(before, after, equipment != null, crystal, automation.automaticPrayer, prayer)) {
            dispatch(forge, "automatic");
            return;
        }
        automation.stopStrengthen();
        forge.say(failureSummary(automation.failures, automation.attempts, after > before ? "强化成功"
                : equipment == null ? "装备已销毁" : !crystal ? "天晶石已耗尽" : "祈祷宝石已耗尽"));
    }

    private static boolean shouldContinueAfterResult(int before, int after, boolean equipment, boolean crystal,
            boolean prayerWanted, boolean prayer) {
        return after <= before && equipment && crystal && (!prayerWanted || prayer);
    }

    private static String failureSummary(int failures, int crystals, String reason) {
        // One crystal per attempt, so the attempt count is the crystal count.
        return "自动强化已停止：连续失败" + failures + "次，共消耗" + crystals + "个天晶石；" + reason + "。";
    }

    private static String missingAutomaticMaterialMessage(int id) {
        String name = id == CRYSTAL ? "天晶石" : "祈祷宝石";
        return "自动放入" + name + "已开启，但冲等栏和背包中都没有" + name + "。";
    }

    /** The first slot holding some of the goods id, or -1. */
    private static int find(Item[] items, int id) {
        for (int i = 0; i < items.length; ++i) {
            // A stack of count 0 or less is passed over.
            if (items[i] != null && items[i].id == id && items[i].count > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the forge's own listener synchronously, so it acts before this returns; the forge must
     * be an ActionListener.
     */
    private static void dispatch(Object forge, String command) {
        ((ActionListener) forge).actionPerformed(new ActionEvent(forge, ActionEvent.ACTION_PERFORMED, command));
    }

    private static Object field(Object target, String name) {
        try {
            // Looks only in the object's own class; a field declared in a superclass ends in
            // IllegalStateException.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int bagIndexForTest(Item[] bag, int id) {
        return find(bag, id);
    }

    public static boolean shouldContinueAfterResultForTest(int before, int after, boolean equipment, boolean crystal,
            boolean prayerWanted, boolean prayer) {
        return shouldContinueAfterResult(before, after, equipment, crystal, prayerWanted, prayer);
    }

    public static String missingAutomaticMaterialMessageForTest(int id) {
        return missingAutomaticMaterialMessage(id);
    }

    public static boolean shouldWarnForPrayerForTest(boolean valid, boolean unprotected, boolean suppressed,
            boolean automatic, boolean confirmed) {
        return shouldWarnForPrayer(valid, unprotected, suppressed, automatic, confirmed);
    }

    public static void resetPrayerWarningForTest() {
        warningSuppressed = false;
        warningConfirmed = false;
    }

    public static String failureSummaryForTest(int failures, String reason) {
        // Passes the failure count as the crystal count too.
        return failureSummary(failures, failures, reason);
    }

    /** The switches of one forge (shown pressed while on) and the count of its automatic run. */
    private static final class Automation implements ActionListener {
        private final Container forge;
        private final ActionButton crystal;
        private final ActionButton prayer;
        private final ActionButton strengthen;
        private boolean automaticCrystal;
        private boolean automaticPrayer;
        private boolean automaticStrengthen;
        private int attempts;
        private int failures;

        Automation(Container forge) {
            this.forge = forge;
            // The command strings must match the branches of actionPerformed.
            forge.add(crystal = ActionButton.create(2, "自动天晶石", "automaticCrystal", this, 10, 226, 84, 22));
            forge.add(prayer = ActionButton.create(2, "自动祈祷石", "automaticPrayer", this, 103, 226, 84, 22));
            forge.add(strengthen = ActionButton.create(2, "自动强化", "automaticStrengthen", this, 196, 226, 84, 22));
        }

        public void actionPerformed(ActionEvent event) {
            String command = event.getActionCommand();
            if ("automaticCrystal".equals(command)) {
                automaticCrystal = !automaticCrystal;
            } else if ("automaticPrayer".equals(command)) {
                automaticPrayer = !automaticPrayer;
            } else if (automaticStrengthen) {
                automaticStrengthen = false;
            } else {
                automaticStrengthen = true;
                // The counts reset only when a run starts, and the first attempt goes out at once.
                attempts = failures = 0;
                dispatch(forge, "automatic");
            }
            showSwitches();
        }

        /** Ends the run; the material switches stay as they are. */
        private void stopStrengthen() {
            automaticStrengthen = false;
            showSwitches();
        }

        private void showSwitches() {
            crystal.setHighlighted(automaticCrystal);
            prayer.setHighlighted(automaticPrayer);
            strengthen.setHighlighted(automaticStrengthen);
        }

        /** Each switched-on material the forge lacks is put in from the bag, or its absence said. */
        private void putInMaterials() {
            // 0 marks a switched-off material and is skipped; the forge must be a ForgePanel.
            for (int id : new int[] {automaticCrystal ? CRYSTAL : 0, automaticPrayer ? PRAYER : 0}) {
                ForgePanel panel = id == 0 ? null : (ForgePanel) forge;
                if (panel != null && find(panel.slots, id) < 0) {
                    // The bag index is what putIn takes.
                    int slot = find(panel.root.getPlayer().equipment.items, id);
                    if (slot < 0) {
                        panel.say(missingAutomaticMaterialMessage(id));
                    } else {
                        panel.putIn(slot);
                    }
                }
            }
        }
    }
}
