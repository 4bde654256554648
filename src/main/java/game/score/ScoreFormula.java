/*
 * Turns an item's stats into a single attribute score. itemStats reads item fields by name through
 * reflection into a 16-slot stat vector, and when given attributes it adds bonuses derived from
 * them. score weights that vector with a coefficient array laid out like KEYS and DEFAULTS. score
 * reads entries 1–16 of that array, and itemStats reads entries 17 and 18 as reference level and
 * reference primary value.
 */
package game.score;

import game.quality.EquipmentGrowthRules;

public final class ScoreFormula {
    public static final String MARKER = "ANYING_ATTRIBUTE_SCORE_FORMULA_V1";
    public static final String[] KEYS = {"scoreVersion", "mainAttack", "itemSecondaryAttack", "heroSecondaryAttack", "physicalDefense",
            "magicDefense", "life", "mageMana", "otherMana", "hit", "evade", "criticalPercent", "mageCriticalPercent",
            "blockPercent", "speedPercent", "lifeRestorePercent", "manaRestorePercent", "referenceLevel", "referencePrimary"};
    /**
     * Holds one default per entry of KEYS, index for index.
     */
    public static final int[] DEFAULTS = {2, 1000, 250, 200, 500, 500, 20, 10, 3, 400, 500, 2000, 400, 2000, 1000, 1000, 300, 120, 100};
    /**
     * Sets the stat vector length. Slots 0–3 hold min/max physical and magic attack, 4–5 defenses,
     * 6 life, 7 mana, 8 hit, 9 evade, 10 double damage, 11 withstanding, 12–13 attack time and
     * delay, and 14–15 restore rates.
     */
    public static final int SIZE = 16;

    private ScoreFormula() {
    }

    public static long score(final double[] v, final int[] c, final int job, final boolean mobile) {
        final double physical = (v[0] + v[1]) / 2.0;
        final double magic = (v[2] + v[3]) / 2.0;
        // On mobile the larger attack average is primary and entry 2 weights the other; otherwise
        // job 1 makes magic primary and entry 3 weights the other. With defaults, physical 15 and
        // magic 5 on mobile give 15×1000 + 5×250 = 16250.
        final double primary = mobile ? Math.max(physical, magic) : job == 1 ? magic : physical;
        final double secondary = mobile ? Math.min(physical, magic) : job == 1 ? physical : magic;
        double value = primary * c[1] + secondary * c[mobile ? 2 : 3];
        for (int i = 4; i <= 6; i++) {
            value += v[i] * c[i];
        }
        value += v[7] * c[!mobile && job != 1 ? 8 : 7] + v[8] * c[9] + v[9] * c[10];
        value += probability(v[10]) * c[!mobile && job == 1 ? 12 : 11];
        value += probability(v[11]) * c[13];
        // With the baselines 1000 and 500 set by itemStats, the term is 1500/1500 − 1 = 0.
        // Lowering attack time to 900 gives about 0.071 × 100 × entry 14.
        value += (1500.0 / (Math.max(500.0, v[12]) + Math.max(0.0, v[13])) - 1.0) * 100.0 * c[14];
        value += probability(v[14]) * c[15] + probability(v[15]) * c[16];
        // Dividing by 100 and rounding half up turns 16250 into 163, and a negative total scores
        // 0.
        return Math.max(0L, Math.round(value / 100.0));
    }

    private static double probability(final double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }

    public static double[] itemStats(final Object item, final boolean obfuscated, final int[] attributes, final int[] rule) {
        final double[] v = new double[16];
        // These baselines make the speed term in score zero for an item that adds nothing to these
        // slots.
        v[12] = 1000.0;
        v[13] = 500.0;
        // The flag chooses between two sets of field names for every lookup below.
        final int type = (int) field(item, obfuscated ? "kind" : "goodsType");
        if (type == 1) {
            final String[] n = {"minPhysicalDamage", "maxPhysicalDamage", "minMagicDamage", "maxMagicDamage", "extraMinPhysicalDamage", "extraMaxPhysicalDamage", "extraMinMagicDamage", "extraMaxMagicDamage"};
            final String[] o = {"minAttack", "maxAttack", "minDefense", "maxDefense", "minAttackBonus", "maxAttackBonus", "minDefenseBonus", "maxDefenseBonus"};
            for (int i = 0; i < 4; i++) {
                v[i] = field(item, obfuscated ? o[i] : n[i]) + field(item, obfuscated ? o[i + 4] : n[i + 4]);
            }
            final double physicalBonus = coefficient(item, obfuscated, "pd", new String[]{"strengthRatio", "agilityRatio", "intellectRatio", "luckRatio"}, rule, true);
            final double magicBonus = coefficient(item, obfuscated, "md", new String[]{"skillStrengthRatio", "skillAgilityRatio", "skillIntellectRatio", "skillLuckRatio"}, rule, true);
            // The coefficient bonus is added to both the min and the max of each attack.
            v[0] += physicalBonus;
            v[1] += physicalBonus;
            v[2] += magicBonus;
            v[3] += magicBonus;
            v[8] = field(item, obfuscated ? "hit" : "hittingAbility");
            v[10] = field(item, obfuscated ? "doubleDamageRate" : "doubleDamageRate");
            v[12] += field(item, obfuscated ? "attackTime" : "attackTime");
            v[13] += field(item, obfuscated ? "attackDelay" : "attackDelay");
        } else if (type == 2) {
            v[4] = field(item, obfuscated ? "minAttack" : "physicalDefense") + field(item, obfuscated ? "maxAttack" : "extraPhysicalDefense") + coefficient(item, obfuscated, "pd", new String[]{"attackRatio", "rangeRatio", "critRatio", "accuracyRatio"}, rule, false);
            v[5] = field(item, obfuscated ? "minDefense" : "magicDefense") + field(item, obfuscated ? "maxDefense" : "extraMagicDefense") + coefficient(item, obfuscated, "md", new String[]{"strengthScale", "agilityScale", "intellectScale", "luckScale"}, rule, false);
            v[6] = field(item, obfuscated ? "minMagic" : "lifeRaised");
            v[7] = field(item, obfuscated ? "maxMagic" : "manaRaised");
            v[9] = field(item, obfuscated ? "magicScale" : "evadingAbility");
            v[11] = field(item, obfuscated ? "range" : "withstandingRate");
        } else if (type == 3) {
            v[4] = field(item, obfuscated ? "minAttack" : "physicalDefense") + field(item, obfuscated ? "maxDefense" : "extraPhysicalDefense");
            v[5] = field(item, obfuscated ? "maxAttack" : "magicDefense") + field(item, obfuscated ? "attackBonus" : "extraMagicDefense");
            v[6] = field(item, obfuscated ? "defense" : "lifeRaised");
            v[7] = field(item, obfuscated ? "resistance" : "manaRaised");
            v[8] = field(item, obfuscated ? "strengthBonus" : "hittingAbility");
            v[9] = field(item, obfuscated ? "agilityBonus" : "evadingAbility");
            v[10] = field(item, obfuscated ? "rangeBonus" : "doubleDamageRate");
            v[14] = field(item, obfuscated ? "critBonus" : "lifeRestoreRate");
            v[15] = field(item, obfuscated ? "accuracyBonus" : "manaRestoreRate");
        }
        if (type == 2 || type == 3) {
            final int quality = (int) field(item, obfuscated ? "quality" : "quality");
            final int category = (int) field(item, obfuscated ? (type == 2 ? "level" : "slotType") : type == 2 ? "eType" : "dType");
            // Types 2 and 3 add their growth bonus to both physical attack slots, using entries 17
            // and 18 as enhancement level and primary value.
            final int growth = EquipmentGrowthRules.amount(quality, type, category, rule[17], rule[18]);
            v[0] += growth;
            v[1] += growth;
        }
        // Attributes 1–3 are strength, agility and wisdom, with weights matching
        // GemRebirthRules.combat for slots 0–7. The array needs at least 14 entries.
        if (attributes != null) {
            final double strength = attributes[1];
            final double agility = attributes[2];
            final double wisdom = attributes[3];
            v[0] += strength * 2.0 + agility * 2.0 + attributes[4];
            v[1] += strength * 5.0 + agility * 2.0 + attributes[5];
            v[2] += wisdom * 3.0 + attributes[6];
            v[3] += wisdom * 5.0 + attributes[7];
            v[4] += agility * 2.0 + attributes[8];
            v[5] += wisdom * 2.0 + attributes[9];
            v[6] += strength * 45.0 + attributes[10];
            v[7] += wisdom * 25.0 + attributes[11];
            v[8] += agility + attributes[12];
            v[9] += agility + attributes[13];
        }
        return v;
    }

    private static double coefficient(final Object item, final boolean obfuscated, final String prefix, final String[] o,
                                      final int[] rule, final boolean divideHundred) {
        final String[] n = {"LevelFactor", "StrengthFactor", "DexterityFactor", "WisdomFactor"};
        // Each term is truncated by integer division. Level factor 5 at reference level 120 gives
        // 600/10 = 60, and strength factor 30 at reference primary 100 adds 30 when divideHundred
        // is set, or 3000 when not.
        long value = ((long) field(item, obfuscated ? o[0] : prefix + n[0]) * rule[17]) / 10L;
        for (int i = 1; i < 4; i++) {
            value += ((long) field(item, obfuscated ? o[i] : prefix + n[i]) * rule[18]) / (divideHundred ? 100 : 1);
        }
        return value;
    }

    public static double field(final Object item, final String name) {
        try {
            // getField finds only public fields, inherited ones included. A missing field, a null
            // value or a non-numeric value ends as IllegalArgumentException.
            return ((Number) item.getClass().getField(name).get(item)).doubleValue();
        } catch (Exception e) {
            throw new IllegalArgumentException("Missing score field: " + name, e);
        }
    }
}
