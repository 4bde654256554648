/*
 * Checks the growth rows and scores for quality-gated gear. ScoreClient.appendGrowth writes rows
 * into a small panel whose addLine keeps only the text. The real ItemTooltip is then driven by
 * reflection to confirm it produces the same rows. ScoreFormula and EquipmentGrowthRules are
 * checked against fixed numbers. The rows depend on the hero's classIndex and the item's quality,
 * so each case sets both.
 */
package meltebex;

import app.equipment.Armor;
import app.equipment.Item;
import app.equipment.Weapon;
import app.model.Hero;

import game.ScoreClient;
import game.quality.EquipmentGrowthRules;
import game.score.ScoreFormula;

import java.lang.reflect.Field;
import java.util.ArrayList;

public final class EquipmentGrowthClientTest {
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static final class HeroView {
        public int classIndex;
    }

    // Stand-in for the native tooltip panel; member names match the native ones.
    public static final class Panel {
        private static final int[] palette = new int[] {-1, -1, -15629579};
        public HeroView hero = new HeroView();
        public final ArrayList lines = new ArrayList();

        /**
         * The color is ignored because the checks only compare row text.
         */
        private void addLine(String text, int color) {
            this.lines.add(text);
        }
    }

    public static void main(String[] args) throws Exception {
        Panel panel = new Panel();
        // classIndex holds the class used for the growth coefficients; 2 must match classIndex 2 in
        // the tooltip check below.
        panel.hero.classIndex = 2;
        Weapon armor = new Weapon();
        armor.level = 1;
        armor.quality = 9;
        // Quality 9, level 1 and classIndex 2 give two rows: 0.12 physical attack per level and
        // 0.6 per strength point.
        ScoreClient.appendGrowth(panel, armor);
        require(panel.lines.contains("每级提升物理攻击：0.12")
                && panel.lines.contains("每点强壮提升物理攻击：0.6"),
                "eternal armor shows level and warrior strength growth");
        // For this quality-9 item the first two score entries are both 74 and the third is 0, so
        // the attack growth counts once.
        double[] armorScore = ScoreFormula.itemStats(armor, true, null, ScoreFormula.DEFAULTS);
        require(armorScore[0] == 74.0 && armorScore[1] == 74.0 && armorScore[2] == 0.0,
                "client fixed score represents the attack growth once");

        Panel mage = new Panel();
        mage.hero.classIndex = 1;
        Armor ring = new Armor();
        ring.slotType = 3;
        ring.quality = 8;
        // A quality-8 ring with classIndex 1 must give exactly one row, 0.32 magic attack per
        // wisdom point, and no per-level row.
        ScoreClient.appendGrowth(mage, ring);
        require(mage.lines.contains("每点智慧提升魔法攻击：0.32")
                && mage.lines.size() == 1,
                "ancient ring shows only its mage primary coefficient");

        Panel ranger = new Panel();
        ranger.hero.classIndex = 0;
        Weapon boots = new Weapon();
        boots.level = 3;
        boots.quality = 7;
        // Quality 7, level 3 and classIndex 0 give 0.03 per level and 0.12 per dexterity point.
        ScoreClient.appendGrowth(ranger, boots);
        require(ranger.lines.contains("每级提升物理攻击：0.03")
                && ranger.lines.contains("每点敏捷提升物理攻击：0.12"),
                "mythic boots follow ranger dexterity");

        Panel ordinary = new Panel();
        // Lowering quality to 5 alone removes all growth rows, so only the quality gates them.
        armor.quality = 5;
        ScoreClient.appendGrowth(ordinary, armor);
        require(ordinary.lines.isEmpty(), "ordinary gear has no extra tooltip rows");

        // ItemTooltip is loaded by name, and its private hero field is set to classIndex 2 to
        // match the first panel case.
        Object tooltip = Class.forName("app.ui.panel.ItemTooltip").newInstance();
        Field hero = tooltip.getClass().getDeclaredField("hero");
        hero.setAccessible(true);
        Hero realHero = new Hero();
        realHero.classIndex = 2;
        hero.set(tooltip, realHero);
        // Puts quality back to 9 after the quality-5 check, so the same item produces growth rows
        // again.
        armor.quality = 9;
        tooltip.getClass().getMethod("setItem", new Class[] {
            Item.class, Boolean.TYPE, Boolean.TYPE, Integer.TYPE,
            Integer.TYPE, Boolean.TYPE, Boolean.TYPE
        }).invoke(tooltip, new Object[] {
            armor, Boolean.FALSE, Boolean.FALSE, new Integer(0),
            new Integer(0), Boolean.FALSE, Boolean.FALSE
        });
        Field textField = tooltip.getClass().getDeclaredField("lines");
        Field countField = tooltip.getClass().getDeclaredField("lineCount");
        textField.setAccessible(true);
        countField.setAccessible(true);
        String[] nativeLines = (String[]) textField.get(tooltip);
        // Only the first lineCount entries of the lines array are filled; the loop ignores the
        // rest.
        int count = countField.getInt(tooltip);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            text.append(nativeLines[i]).append('\n');
        }
        require(text.toString().indexOf("每级提升物理攻击：0.12") >= 0
                && text.toString().indexOf("每点强壮提升物理攻击：0.6") >= 0,
                "real native item-tooltip builder includes both growth lines");
        // The shared growth rule must return 822 for these five arguments.
        require(EquipmentGrowthRules.amount(9, 3, 2, 180, 800) == 822,
                "necklace growth uses the same shared source as the server");
        System.out.println("EquipmentGrowthClientTest passed");
    }
}
