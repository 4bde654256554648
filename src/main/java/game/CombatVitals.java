/*
 * Returns cur as a whole percentage of max, clamped to 0 to 100. Non-positive inputs give 0, and
 * long math keeps cur * 100 from overflowing.
 */
package game;

public final class CombatVitals {
    public static final String MARKER = "ANYING_COMBAT_VITAL_PERCENT_INT64_V1";
    private CombatVitals() {}
    public static int percent(int cur, int max) { return cur <= 0 || max <= 0 ? 0 : (int)Math.max(0L, Math.min(100L, ((long)cur) * 100L / ((long)max))); }
}
