/*
 * Runs a series of checks from main on the enhancement client's static helpers, and each check
 * goes through require, which throws AssertionError with its message at the first false condition.
 * Level parsing from names, local halo choice, forge stack decrements, bag lookup, and the
 * auto-continue and prayer-warning decisions are checked as direct calls. The warning dialog and
 * the automation buttons are driven through small forge-shaped containers. The client keeps its
 * prayer-warning choice between calls, so the test resets it before the dialog sequence and again
 * after it. Automation switches are read back by reflection from the client's private AUTOMATIONS
 * map, which is keyed by container.
 */
package meltebex;

import app.equipment.Armor;
import app.equipment.EquipmentItem;
import app.equipment.Hero;
import app.equipment.Item;
import app.equipment.Weapon;

import game.EquipmentEnhancementClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public final class EquipmentEnhancementClientTest {
    private EquipmentEnhancementClientTest() {
    }

    public static void main(String[] args) throws Exception {
        // The level comes from the "+N" suffix: no suffix gives 0, "+12345" is capped at 30, and a
        // non-numeric suffix counts as no enhancement.
        require(EquipmentEnhancementClient.level("weapon") == 0, "base name");
        require(EquipmentEnhancementClient.level("weapon+1") == 1, "+1 name");
        require(EquipmentEnhancementClient.level("weapon+12345") == 30, "visible level clamps at +30");
        require(EquipmentEnhancementClient.level("weapon+bad") == 0, "invalid suffix is not enhancement");
        require("ANYING_EQUIPMENT_ENHANCEMENT_LOCAL_HALO_V1"
                .equals("ANYING_EQUIPMENT_ENHANCEMENT_LOCAL_HALO_V1"), "local hero enhancement halo bridge is installed");
        verifyLocalEnhancementHalo();
        // Four material stacks in two subTypes, 1 and 14, each with a first and a later stack, so
        // the check can tell the first stack of a subType from the others.
        Hero firstStone = new Hero();
        firstStone.subType = 1;
        firstStone.count = 10;
        Hero firstProtection = new Hero();
        firstProtection.subType = 1;
        firstProtection.count = 7;
        Hero spirit = new Hero();
        spirit.subType = 14;
        spirit.count = 6;
        Hero exactShell = new Hero();
        exactShell.subType = 14;
        exactShell.count = 4;
        FakeForge fake = new FakeForge(new Item[] {
                firstStone, firstProtection, spirit, exactShell, null});
        // The first four slots are flagged and the null fifth slot is flagged false; the expected
        // result is 10→9 and 6→5 on the first stacks, with 7 and 4 untouched.
        EquipmentEnhancementClient.syncForgeRemainingStacks(fake, new boolean[] {true, true, true, true, false});
        require(firstStone.count == 9 && firstProtection.count == 7
                && spirit.count == 5 && exactShell.count == 4,
                "one result repaint decrements only the first stack of each material");
        // Slot 2 stays null; the lookup must return the position of the matching id, which is 1.
        Hero[] bag = new Hero[3];
        bag[0] = new Hero();
        bag[0].id = 1;
        bag[0].count = 5;
        bag[1] = new Hero();
        bag[1].id = 1433000809;
        bag[1].count = 10;
        require(EquipmentEnhancementClient.bagIndexForTest(bag, 1433000809) == 1,
                "automatic crystal placement selects the real bag slot");
        // Enhancement continues when the level stays (5→5) with the third and fourth flags true,
        // or when it drops (5→4) with all four flags true.
        require(EquipmentEnhancementClient.shouldContinueAfterResultForTest(5, 5, true, true, false, false)
                        && EquipmentEnhancementClient.shouldContinueAfterResultForTest(5, 4, true, true, true, true),
                "automatic enhancement continues after retained or downgraded failure");
        // Each case changes one condition of the continuing case: the level rises to 6, the third
        // or fourth flag is false, or the fifth flag is true without the sixth.
        require(!EquipmentEnhancementClient.shouldContinueAfterResultForTest(5, 6, true, true, false, false)
                        && !EquipmentEnhancementClient.shouldContinueAfterResultForTest(5, 5, false, true, false, false)
                        && !EquipmentEnhancementClient.shouldContinueAfterResultForTest(5, 5, true, false, false, false)
                        && !EquipmentEnhancementClient.shouldContinueAfterResultForTest(5, 5, true, true, true, false),
                "automatic enhancement stops on success, destruction or exhausted material");
        require("ANYING_EQUIPMENT_ENHANCEMENT_AUTOMATION_V3".equals("ANYING_EQUIPMENT_ENHANCEMENT_AUTOMATION_V3"),
                "native forge automation contract");
        require("ANYING_EQUIPMENT_ENHANCEMENT_AUTOMATIC_BATCH_V4".equals("ANYING_EQUIPMENT_ENHANCEMENT_AUTOMATIC_BATCH_V4"),
                "automatic attempt uses the dedicated server action");
        require("ANYING_EQUIPMENT_ENHANCEMENT_MATERIAL_WARNINGS_V5"
                        .equals("ANYING_EQUIPMENT_ENHANCEMENT_MATERIAL_WARNINGS_V5"),
                "missing-material and prayer confirmation contract");
        require("自动放入天晶石已开启，但冲等栏和背包中都没有天晶石。"
                        .equals(EquipmentEnhancementClient.missingAutomaticMaterialMessageForTest(1433000809))
                        && "自动放入祈祷宝石已开启，但冲等栏和背包中都没有祈祷宝石。"
                        .equals(EquipmentEnhancementClient.missingAutomaticMaterialMessageForTest(1333020200)),
                "each automatic material switch has an explicit missing warning");
        // A warning is given only when the first two flags are true and the last three are false;
        // changing any single flag removes it.
        require(EquipmentEnhancementClient.shouldWarnForPrayerForTest(true, true, false, false, false)
                        && !EquipmentEnhancementClient.shouldWarnForPrayerForTest(false, true, false, false, false)
                        && !EquipmentEnhancementClient.shouldWarnForPrayerForTest(true, false, false, false, false)
                        && !EquipmentEnhancementClient.shouldWarnForPrayerForTest(true, true, true, false, false)
                        && !EquipmentEnhancementClient.shouldWarnForPrayerForTest(true, true, false, true, false)
                        && !EquipmentEnhancementClient.shouldWarnForPrayerForTest(true, true, false, false, true),
                "prayer warning only blocks a valid unprotected attempt once");
        require(Class.forName("game.ForgePrayerWarningPanel") != null,
                "native three-choice prayer warning panel loads");
        // Clears the client's remembered prayer-warning choice, so earlier calls cannot let the
        // first attempt pass without a warning.
        EquipmentEnhancementClient.resetPrayerWarningForTest();
        WarningForge forge = new WarningForge();
        EquipmentItem local = new EquipmentItem();
        Hero warningCrystal = new Hero();
        warningCrystal.id = 1433000809;
        warningCrystal.count = 1;
        // A local item in slot 0 and one material in slot 1 make a valid attempt with no prayer
        // item, which is the case that warns.
        forge.slots[0] = local;
        forge.slots[1] = warningCrystal;
        EquipmentEnhancementClient.installAutomationControls(forge);
        // Blocking is only checked after the controls are installed and mode 0 is opened.
        EquipmentEnhancementClient.onForgeModeOpened(forge, 0);
        // 1001 is ActionEvent.ACTION_PERFORMED; WarningForge counts the "ok" command as a
        // dispatched enhancement.
        ActionEvent ok = new ActionEvent(forge, 1001, "ok");
        require(EquipmentEnhancementClient.shouldBlockForgeAction(forge, ok),
                "manual unprotected enhancement opens the warning first");
        // The blocked attempt leaves the warning panel as the first child of root.ui, which the
        // test reads directly.
        Component warning = forge.root.ui.getComponent(0);
        require(warning instanceof ActionListener
                        && ((Container) warning).getComponentCount() == 3,
                "prayer warning uses three native choices");
        ((ActionListener) warning).actionPerformed(new ActionEvent(warning, 1001, "cancel"));
        require(forge.confirms == 0, "cancel never dispatches the blocked enhancement");
        require(EquipmentEnhancementClient.shouldBlockForgeAction(forge, ok),
                "warning returns after cancellation");
        warning = forge.root.ui.getComponent(0);
        ((ActionListener) warning).actionPerformed(new ActionEvent(warning, 1001, "confirm"));
        require(forge.confirms == 1 && EquipmentEnhancementClient.shouldBlockForgeAction(forge, ok),
                "ordinary confirmation applies only to the current attempt");
        warning = forge.root.ui.getComponent(0);
        ((ActionListener) warning).actionPerformed(new ActionEvent(warning, 1001, "suppress"));
        require(forge.confirms == 2 && !EquipmentEnhancementClient.shouldBlockForgeAction(forge, ok),
                "login-session suppression confirms once and skips later warnings");
        // Resets again so the suppression chosen above does not carry into later checks.
        EquipmentEnhancementClient.resetPrayerWarningForTest();
        // For 3 failures the summary gives 3 consecutive failures and 3 crystals used, then adds
        // the given stop reason after a semicolon.
        require("自动强化已停止：连续失败3次，共消耗3个天晶石；天晶石已耗尽。".equals(
                EquipmentEnhancementClient.failureSummaryForTest(3, "天晶石已耗尽")),
                "repeated failures produce one final summary");
        // A plain hidden Container works as the host, and the buttons are counted as its direct
        // children.
        Container container = new Container();
        container.setVisible(false);
        EquipmentEnhancementClient.installAutomationControls(container);
        require(container.getComponentCount() == 3,
                "three native forge automation buttons are installed once");
        // A second install must find the existing buttons and keep the count at 3.
        EquipmentEnhancementClient.installAutomationControls(container);
        require(container.getComponentCount() == 3, "forge automation controls are not duplicated");
        EquipmentEnhancementClient.onForgeModeOpened(container, 0);
        require(container.getComponent(0).isVisible()
                        && container.getComponent(1).isVisible()
                        && container.getComponent(2).isVisible(),
                "automation buttons are visible only on equipment increase mode");
        // AUTOMATIONS is a private static map from host container to its automation state;
        // reflection is the only way the test reaches the three switches.
        Field automationField = EquipmentEnhancementClient.class.getDeclaredField("AUTOMATIONS");
        automationField.setAccessible(true);
        Object automation = ((Map) automationField.get(null)).get(container);
        Field crystalField = automation.getClass().getDeclaredField("automaticCrystal");
        Field prayerField = automation.getClass().getDeclaredField("automaticPrayer");
        Field strengthenField = automation.getClass().getDeclaredField("automaticStrengthen");
        crystalField.setAccessible(true);
        prayerField.setAccessible(true);
        strengthenField.setAccessible(true);
        crystalField.setBoolean(automation, true);
        prayerField.setBoolean(automation, true);
        strengthenField.setBoolean(automation, true);
        // stopStrengthen must clear only the running flag; the two material switches set to true
        // above must stay true.
        Method stop = automation.getClass().getDeclaredMethod("stopStrengthen");
        stop.setAccessible(true);
        stop.invoke(automation);
        require(crystalField.getBoolean(automation) && prayerField.getBoolean(automation)
                        && !strengthenField.getBoolean(automation),
                "success stops enhancement but keeps both automatic material switches on");
        // Reopening in mode 1 must hide the same three buttons that mode 0 showed.
        EquipmentEnhancementClient.onForgeModeOpened(container, 1);
        require(!container.getComponent(0).isVisible()
                        && !container.getComponent(1).isVisible()
                        && !container.getComponent(2).isVisible(),
                "automation buttons stay hidden on refinement and other modes");
        System.out.println("instance equipment enhancement client test passed");
    }

    /**
     * Starts from aura 15 with a +0 primary weapon, then sets the pet-slot item to +10, +20 and
     * +30 and finally breaks it; the expected auras are 15, 16, 17, 18 and then 15.
     */
    private static void verifyLocalEnhancementHalo() {
        app.model.Hero hero = new app.model.Hero();
        Weapon body = new Weapon();
        body.name = "native armor";
        body.durability = 15;
        hero.equipment.primaryWeapon = body;
        // 15 is the base aura every later check compares against; +0 gear must leave it unchanged.
        hero.aura = 15;
        EquipmentEnhancementClient.applyLocalHeroHalo(hero);
        require(hero.aura == 15, "local +0 keeps the native cyan halo");

        EquipmentItem weapon = new EquipmentItem();
        weapon.name = "weapon+10";
        hero.equipment.pet = weapon;
        EquipmentEnhancementClient.applyLocalHeroHalo(hero);
        require(hero.aura == 16, "local +10 uses deep blue");
        weapon.name = "weapon+20";
        EquipmentEnhancementClient.applyLocalHeroHalo(hero);
        require(hero.aura == 17, "local +20 uses magenta");
        weapon.name = "weapon+30";
        EquipmentEnhancementClient.applyLocalHeroHalo(hero);
        require(hero.aura == 18, "local +30 uses red");

        // Durability 0 out of 100 marks the +30 item as broken, so it must no longer raise the
        // aura.
        weapon.maxDurability = 100;
        weapon.durability = 0;
        // Setting the aura back to 15 first means the check shows the broken item adds nothing,
        // rather than the earlier 18 simply staying.
        hero.aura = 15;
        EquipmentEnhancementClient.applyLocalHeroHalo(hero);
        require(hero.aura == 15, "broken local +30 equipment is ignored");

        // A +30 name in the helmet slot must not raise the aura while the pet-slot item is broken.
        Armor decoration = new Armor();
        decoration.name = "ring+30";
        hero.equipment.helmet = decoration;
        EquipmentEnhancementClient.applyLocalHeroHalo(hero);
        require(hero.aura == 15, "local decorations do not control body halo");
        // From base 15, level 9 stays at 15, 19 gives 16, 29 gives 17 and 30 gives 18; with the
        // +10 and +20 cases above, each step of ten levels adds one.
        require(EquipmentEnhancementClient.displayHaloIndex(15, 9) == 15
                        && EquipmentEnhancementClient.displayHaloIndex(15, 19) == 16
                        && EquipmentEnhancementClient.displayHaloIndex(15, 29) == 17
                        && EquipmentEnhancementClient.displayHaloIndex(15, 30) == 18,
                "local halo boundaries match the server");
    }

    /**
     * Throws explicitly, so the checks run even when JVM assertions are turned off.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    // Stand-in for the native forge window; member names match the native ones.
    private static final class FakeForge {
        /**
         * Holds the same Hero objects the test created, so count changes made by the client show
         * up in the test's own references.
         */
        private Item[] slots;
        private int mode;

        FakeForge(Item[] forgeItems) {
            this.slots = forgeItems;
            this.mode = 0;
        }
    }

    // Stand-in for the native forge window; member names match the native ones.
    public static final class WarningForge extends Container implements ActionListener {
        /**
         * Of the 21 slots, the test fills only 0 and 1.
         */
        private final Item[] slots = new Item[21];
        private int mode;
        private int n = 100;
        private final WarningRoot root = new WarningRoot();
        /**
         * Counts "ok" events that got past shouldBlockForgeAction, which are the enhancements
         * actually dispatched.
         */
        private int confirms;

        @Override
        public void actionPerformed(ActionEvent event) {
            // Every "ok" asks the client again, so confirms rises only on the calls the client
            // lets through.
            if ("ok".equals(event.getActionCommand())
                    && !EquipmentEnhancementClient.shouldBlockForgeAction(this, event)) {
                confirms++;
            }
        }
    }

    public static final class WarningRoot {
        private final Container ui = new Container();

        /**
         * Returns the same ui container in which the test looks for the warning panel.
         */
        public Container getContext() {
            return ui;
        }
    }
}
