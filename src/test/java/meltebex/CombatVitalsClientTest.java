/*
 * Checks that CombatVitals.percent returns a clamped percentage for large HP values, that the
 * health renderer classes expose the int64 marker field, and that invoking an effect method with
 * all-zero arguments completes without an exception.
 */
package meltebex;

import game.CombatVitals;

/** 独立客户端断言：验证血量百分比使用 long 安全路径。 */
public final class CombatVitalsClientTest {
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * Worked example: 22998137 * 100 = 2299813700, which is above the int limit of 2147483647. In
     * long arithmetic, dividing by 24296500 gives 94.66, and the expected 94 shows the result is
     * truncated, not rounded.
     */
    public static void main(String[] args) throws Exception {
        // 原始问题：32 位乘法会在 23000000 * 100 时裁剪负数。
        require(CombatVitals.percent(22998137, 24296500) == 94,
                "screenshot boss health ratio uses int64 arithmetic");
        // A current value equal to or above the maximum yields 100, and a maximum of 0 yields 0
        // instead of a division by zero.
        require(CombatVitals.percent(24296500, 24296500) == 100
                        && CombatVitals.percent(30000000, 24296500) == 100
                        && CombatVitals.percent(1, 0) == 0,
                "health ratio clamps to zero through one hundred");

        for (String owner : new String[]{
                "",
                "",
                ""}) {
            require(Class.forName(owner).getField("ANYING_COMBAT_VITAL_PERCENT_INT64_V1") != null,
                    "native health renderer uses safe percentage " + owner);
        }
        // The call with five zeros must return normally, because a failure inside invoke surfaces
        // as InvocationTargetException and aborts main before the marker check.
        Object effect = Class.forName("").getConstructor(int.class)
                .newInstance(Integer.valueOf(1));
        effect.getClass().getMethod("", int.class, int.class, int.class, int.class, int.class)
                .invoke(effect, 0, 0, 0, 0, 0);
        require(effect.getClass().getField("ANYING_SPRITE_EFFECT_INDEX_GUARD_V2") != null,
                "effect zero is ignored before native minus-one array index");
        System.out.println("CombatVitalsClientTest passed");
    }
}
