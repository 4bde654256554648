/*
 * Computes a growth bonus for item types 2 and 3 at quality 7, 8 or 9. group maps type and subtype
 * to a table column, and tier maps quality to a row. levelMilli and primaryMilli read the two
 * per-mille tables and yield 0 for any other combination. amount combines them with the
 * enhancement level and primary value, and decimal formats a per-mille value for display.
 */
package game.quality;

/**
 * 防具（类型 2）与饰品（类型 3）在品质 7/8/9 时的成长加成。
 * 加成由强化等级与主属性各乘一个千分比值得出；比值按品质阶与装备分组查表。
 */
public final class EquipmentGrowthRules {
    /** 成长规则标识。 */
    public static final String MARKER = "ANYING_NONWEAPON_QUALITY_GROWTH_V2";

    public static final int PHYSICAL = 0;
    public static final int MAGIC = 1;

    /** 每级强化的加成（千分比）。行=品质阶（品质 7/8/9），列=分组（见 {@link #group}）。 */
    private static final int[][] LEVEL_MILLI = {{50, 30, 0, 50}, {80, 50, 0, 80}, {120, 80, 0, 120}};
    /** 每点主属性的加成（千分比）。行/列同上。 */
    private static final int[][] PRIMARY_MILLI = {{120, 120, 120, 240}, {320, 240, 320, 480}, {600, 400, 600, 1000}};

    private EquipmentGrowthRules() {
    }

    /**
     * 装备的加成分组。
     * @return 分组 0–3，或 {@code -1}（不参与加成）。E=物品类型（2 防具/3 饰品），D=细分类型
     */
    public static int group(final int E, final int D) {
        if (E == 2) { // 防具
            if (D == 1 || D == 4) {
                return PHYSICAL;
            }
            if (D == 2 || D == 3) {
                return MAGIC;
            }
        } else if (E == 3) { // 饰品
            if (D == 1 || D == 3) {
                return 2;
            }
            if (D == 2) {
                return 3;
            }
        }
        return -1;
    }

    private static int tier(final int quality) {
        // Quality 7, 8 and 9 become rows 0, 1 and 2. Anything else gives -1, so callers return 0
        // instead of indexing out of range.
        return quality == 7 ? 0 : quality == 8 ? 1 : quality == 9 ? 2 : -1;
    }

    public static int levelMilli(final int quality, final int E, final int D) {
        final int tier = tier(quality);
        final int group = group(E, D);
        return tier < 0 || group < 0 ? 0 : LEVEL_MILLI[tier][group];
    }

    public static int primaryMilli(final int quality, final int E, final int D) {
        final int tier = tier(quality);
        final int group = group(E, D);
        return tier < 0 || group < 0 ? 0 : PRIMARY_MILLI[tier][group];
    }

    /** 加成 = (强化等级 × levelMilli + 主属性 × primaryMilli) / 1000，四舍五入，负值按 0 计。 */
    public static int amount(final int quality, final int E, final int D, final int enhanceLevel,
                              final int primaryBase) {
        // Quality 8, type 2 and subtype 1 give 80 and 320 per mille. With level 10 and primary 25
        // that is (800 + 8000 + 500) / 1000 = 9, where the added 500 rounds half up.
        final long v = ((long) Math.max(0, enhanceLevel) * levelMilli(quality, E, D)
                + (long) Math.max(0, primaryBase) * primaryMilli(quality, E, D) + 500) / 1000;
        return v > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) v;
    }

    /** 千分档展示：200→"0.2"、50→"0.05"、1200→"1.2"、0→"0"。 */
    public static String decimal(final int milli) {
        final int whole = milli / 1000;
        final int frac = milli % 1000;
        if (frac == 0) {
            return String.valueOf(whole);
        }
        // Adding 1000 pads the fraction to three digits, so 50 becomes 050 instead of 50.
        final String f = String.valueOf(1000 + frac).substring(1); // 三位小数
        int end = f.length();
        // Dropping trailing zeros turns 050 into 05, giving 0.05.
        while (end > 0 && f.charAt(end - 1) == '0') {
            end--;
        }
        return whole + "." + f.substring(0, end);
    }
}
