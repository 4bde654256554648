/*
 * Checks the client-side set bonus rules on three equipment objects against expected values, then
 * checks that three equipment classes declare a public field of a fixed name; main throws
 * AssertionError at the first mismatch.
 */
package meltebex;

import app.equipment.Armor;
import app.equipment.EquipmentItem;
import app.equipment.Weapon;

import game.equipment.SetBonusAttackClientRules;

public final class SetBonusAttackClientTest {
    private SetBonusAttackClientTest() {
    }

    public static void main(String[] args) throws Exception {
        EquipmentItem weapon = new EquipmentItem();
        weapon.level = 175;
        weapon.quality = 9;
        weapon.setBonusTypes[0] = 1;
        weapon.setBonusValues[0] = 223;
        weapon.setBonusTypes[1] = 4;
        weapon.setBonusValues[1] = 345;
        // At level 175, set bonus type 1 at 223 must become 3568, sixteen times the input, while
        // type 4 keeps 345; quality 9 is set so the check shows quality has no effect.
        SetBonusAttackClientRules.applyWeapon(weapon);
        require(weapon.setBonusValues[0] == 3568 && weapon.setBonusValues[1] == 345,
                "eternal tooltip scales attack only and ignores quality");
        Weapon compleWeapon = new Weapon();
        compleWeapon.speed = 120;
        compleWeapon.quality = 3;
        compleWeapon.setBonusTypes[0] = 2;
        compleWeapon.setBonusValues[0] = 100;
        compleWeapon.setBonusTypes[1] = 3;
        compleWeapon.setBonusValues[1] = 100;
        // With speed 120, type 2 at 100 must become 500, five times the input, while type 3 stays
        // at 100.
        SetBonusAttackClientRules.applyEquipment(compleWeapon);
        require(compleWeapon.setBonusValues[0] == 500 && compleWeapon.setBonusValues[1] == 100,
                "level-120 tooltip scales magic attack and keeps life unchanged");
        Armor decoration = new Armor();
        decoration.enhanceCount = 165;
        decoration.decorationTypes[0] = 5;
        decoration.decorationValues[0] = 236;
        // With enhanceCount 165, decoration type 5 at 236 must come back unchanged.
        SetBonusAttackClientRules.applyDecoration(decoration);
        require(decoration.decorationValues[0] == 236,
                "jewelry defense is unchanged");
        for (String className : new String[]{
                "app.equipment.EquipmentItem",
                "app.equipment.Weapon",
                "app.equipment.Armor"}) {
            // getField throws NoSuchFieldException when the public field is absent, so a missing
            // field stops main with that exception before require runs.
            require(Class.forName(className).getField(
                            "ANYING_SET_ATTACK_STAGE_MULTIPLIER_V1") != null,
                    "authoritative decode hook missing: " + className);
        }
        System.out.println("SetBonusAttackClientTest passed");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
