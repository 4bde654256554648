/*
 * Scales set-bonus values by a stage multiplier chosen from an enhancement count. Each public
 * apply method takes a type array, a value array and a count from the given object and passes them
 * to apply, which rewrites the value array in place through amount. A null object is ignored.
 */
package game.equipment;

import app.equipment.EquipmentItem;
import app.equipment.Weapon;
import app.equipment.Armor;

public final class SetBonusAttackClientRules {
    public static final String MARKER = "ANYING_SET_ATTACK_STAGE_MULTIPLIER_V1";

    private SetBonusAttackClientRules() {
    }

    public static void applyWeapon(final EquipmentItem item) {
        if (item != null) {
            apply(item.setBonusTypes, item.setBonusValues, item.level);
        }
    }

    public static void applyEquipment(final Weapon weapon) {
        if (weapon != null) {
            apply(weapon.setBonusTypes, weapon.setBonusValues, weapon.speed);
        }
    }

    public static void applyDecoration(final Armor armor) {
        if (armor != null) {
            apply(armor.decorationTypes, armor.decorationValues, armor.enhanceCount);
        }
    }

    // 仅类型 1、2 的加成按阶段倍数放大，结果截断到 int 范围
    public static int amount(final int baseAmount, final int set_type, final int enhanceCount) {
        if (set_type != 1 && set_type != 2) {
            return baseAmount;
        }
        // The product is taken in long so it cannot overflow before clamping. For example, base
        // 100, type 1 and count 130 give multiplier 8 and 800.
        final long amount = (long) baseAmount * multiplier(enhanceCount);
        if (amount > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (amount < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) amount;
    }

    public static int multiplier(final int enhanceCount) {
        // Up to 60 gives 3, 61–120 gives 5, 121–145 gives 8, 146–165 gives 12, and anything above
        // gives 16. Zero and negative counts fall in the first band.
        if (enhanceCount <= 60) {
            return 3;
        }
        if (enhanceCount <= 120) {
            return 5;
        }
        if (enhanceCount <= 145) {
            return 8;
        }
        if (enhanceCount <= 165) {
            return 12;
        }
        return 16;
    }

    private static void apply(final int[] types, final int[] values, final int enhanceCount) {
        if (types == null || values == null) {
            return;
        }
        // Only pairs present in both arrays are touched. Because values are overwritten, applying
        // twice multiplies twice.
        final int limit = Math.min(types.length, values.length);
        for (int i = 0; i < limit; i++) {
            values[i] = amount(values[i], types[i], enhanceCount);
        }
    }
}
