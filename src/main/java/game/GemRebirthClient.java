/*
 * Adds stat bonuses from a hero's equipped items onto eight inherited stat fields of the hero,
 * which it writes through reflection. absorb goes through ten equipment slots and, for each slot
 * that holds a usable item, collects GemClient's effect scores and the item's quality. It passes
 * these with the pet's quality to GemRebirthRules.inheritance, then adds each of the first eight
 * results to the matching field with GemRebirthRules.add. The static block resolves the fields
 * once; growthAddition is a separate helper that combines a base with the growth display bonus.
 */
package game;

import app.equipment.Item;
import app.model.Hero;

import game.gem.GemRebirthRules;

import java.lang.reflect.Field;

public final class GemRebirthClient {
    /**
     * Holds the fields in the same order as the names array in the static block; absorb adds
     * inherited[i] into PERMANENT[i], so the two orders must stay aligned.
     */
    private static final Field[] PERMANENT = new Field[8];

    private GemRebirthClient() {}

    public static int growthAddition(int base, Hero hero, int index) {
        return GemRebirthRules.add(base, EquipmentGrowthClient.displayBonus(hero, index));
    }

    public static void absorb(Hero hero) {
        Item[] equipped = {hero.equipment.pet, hero.equipment.primaryWeapon, hero.equipment.secondaryWeapon, hero.equipment.tertiaryWeapon,
                hero.equipment.quaternaryWeapon, hero.equipment.helmet, hero.equipment.chestplate, hero.equipment.gloves,
                hero.equipment.boots, hero.equipment.cape};
        // Sized 10 to match the ten entries of equipped; an empty or unusable slot leaves a null
        // score row and level 0.
        int[][] scores = new int[10][];
        int[] levels = new int[10];
        for (int slot = 0; slot < equipped.length; slot++) {
            if (equipped[slot] == null || !equipped[slot].isUsable()) {
                continue;
            }
            scores[slot] = GemClient.scoreEffects(equipped[slot]);
            levels[slot] = equipped[slot].quality;
        }
        int[] inherited = GemRebirthRules.inheritance(scores, levels,
                hero.equipment.pet == null ? 0 : hero.equipment.pet.quality);
        try {
            for (int effect = 0; effect < PERMANENT.length; effect++) {
                PERMANENT[effect].setInt(hero, GemRebirthRules.add(PERMANENT[effect].getInt(hero), inherited[effect]));
            }
        } catch (Exception throwable) {
            // Fields updated before a failing one keep their new values.
            throw new IllegalStateException("Cannot update native rebirth fields", throwable);
        }
    }

    static {
        String[] names = {"inheritedMinPhysical", "inheritedMaxPhysical", "inheritedMinMagic", "inheritedMaxMagic", "inheritedPhysicalDefense", "inheritedMagicDefense", "inheritedLife", "inheritedMana"};
        try {
            for (int index = 0; index < names.length; index++) {
                PERMANENT[index] = Hero.class.getDeclaredField(names[index]);
                PERMANENT[index].setAccessible(true);
            }
        } catch (Exception throwable) {
            // If Hero lacks any listed field, class initialization fails and no method of this
            // class can run.
            throw new ExceptionInInitializerError(throwable);
        }
    }
}
