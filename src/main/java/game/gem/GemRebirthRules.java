/*
 * Converts per-gem count arrays into eight stat totals. combat weights counts 1–3 and adds one
 * direct count per stat, and scaled applies a level-based float factor. inheritance combines both
 * over several gems and caps each total at Integer.MAX_VALUE.
 */
package game.gem;

public final class GemRebirthRules {
    private GemRebirthRules() {
    }

    public static long[] combat(final int[] counts) {
        // Index 0 is never read, and each array needs at least 12 entries.
        return new long[]{2L * counts[1] + 2L * counts[2] + counts[4],
                5L * counts[1] + 2L * counts[2] + counts[5],
                3L * counts[3] + counts[6],
                5L * counts[3] + counts[7],
                2L * counts[2] + counts[8],
                2L * counts[3] + counts[9],
                45L * counts[1] + counts[10],
                25L * counts[3] + counts[11]};
    }

    public static long scaled(final long base, final int level, final boolean lowerRate) {
        // Uses float math truncated toward zero and then floored at 0. At level 0 a base of 100
        // gives 10, or 30 when lowerRate is true.
        return Math.max(0L, (long) (lowerRate ? base * 0.3f * (1.0f + level * 0.15f)
                : base * (0.1f * (1.0f + level * 0.15f))));
    }

    public static int[] inheritance(final int[][] removedCounts, final int[] removedLevels, final int newLevel) {
        final long[] total = new long[8];
        for (int index = 0; index < removedCounts.length; index++) {
            if (removedCounts[index] == null) {
                continue;
            }
            final long[] combat = combat(removedCounts[index]);
            // Stats 0–3 are summed raw and scaled once by the new level below. Stats 4–7 are
            // scaled per gem by that gem's own level, with 6 and 7 at the 0.3 rate.
            for (int stat = 0; stat < 4; stat++) {
                total[stat] += combat[stat];
            }
            for (int stat = 4; stat < 8; stat++) {
                total[stat] += scaled(combat[stat], removedLevels[index], stat >= 6);
            }
        }
        final int[] result = new int[8];
        for (int stat = 0; stat < result.length; stat++) {
            final long value = stat < 4 ? scaled(total[stat], newLevel, false) : total[stat];
            result[stat] = (int) Math.min(Integer.MAX_VALUE, value);
        }
        return result;
    }

    public static int add(final int left, final int right) {
        return (int) Math.min(Integer.MAX_VALUE, (long) left + right);
    }
}
