/*
 * Splits a combat number into its decimal digits, each multiplied by 26, and computes a starting
 * offset that moves left by 8 for each digit plus one extra character.
 */
package game;

public final class CombatFloatingNumbers {
    public static final String MARKER = "ANYING_FLOATING_INT32_V1";
    private CombatFloatingNumbers() {}
    /**
     * Widening to long lets the absolute value of Integer.MIN_VALUE fit.
     */
    private static long magnitude(int value) { return Math.abs((long)value); }
    /**
     * Zero counts as one digit.
     */
    private static int count(long value) { int result = 1; while (value >= 10L) {value /= 10L; result++;} return result; }
    public static int[] digits(int value) {
        long current = magnitude(value); int[] out = new int[count(current)];
        for (int i = out.length - 1; i >= 0; i--) {out[i] = (int)(current % 10L) * 26; current /= 10L;}
        return out;
    }
    /**
     * For 1234 the offset is 30 - (4 + 1) * 8 = -10.
     */
    public static int offset(int value) { return 30 - (count(magnitude(value)) + 1) * 8; }
}
