package meltebex;

import app.equipment.k;
import app.equipment.s;
import app.equipment.u;

import game.equipment.SetBonusAttackClientRules;

public final class SetBonusAttackClientTest {
    private SetBonusAttackClientTest() {
    }

    public static void main(String[] args) throws Exception {
        // Weapon with attack bonus 223 at level 175 becomes 3568, which is 16 times the original;
        // the type-4 bonus stays at 345.
        k weapon = new k();
        weapon.level = 175;
        weapon.quality = 9;
        weapon.bonusTypes[0] = 1;
        weapon.bonusValues[0] = 223;
        weapon.bonusTypes[1] = 4;
        weapon.bonusValues[1] = 345;
        SetBonusAttackClientRules.applyWeapon(weapon);
        require(weapon.bonusValues[0] == 3568 && weapon.bonusValues[1] == 345,
                "eternal tooltip scales attack only and ignores quality");
        // Speed 120 with quality 3: the type-2 value of 100 becomes 500, while the type-3 value of
        // 100 is unchanged.
        s compleWeapon = new s();
        compleWeapon.speed = 120;
        compleWeapon.quality = 3;
        compleWeapon.setBonusTypes[0] = 2;
        compleWeapon.setBonusValues[0] = 100;
        compleWeapon.setBonusTypes[1] = 3;
        compleWeapon.setBonusValues[1] = 100;
        SetBonusAttackClientRules.applyEquipment(compleWeapon);
        require(compleWeapon.setBonusValues[0] == 500 && compleWeapon.setBonusValues[1] == 100,
                "level-120 tooltip scales magic attack and keeps life unchanged");
        // Decoration type 5 with 165 enhancements must keep 236, so decorations are not scaled.
        u decoration = new u();
        decoration.enhanceCount = 165;
        decoration.decorationTypes[0] = 5;
        decoration.decorationValues[0] = 236;
        SetBonusAttackClientRules.applyDecoration(decoration);
        require(decoration.decorationValues[0] == 236,
                "jewelry defense is unchanged");
        // Each decoder class must expose this public marker field; getField throws instead of
        // returning null if it is absent, so a missing marker also fails the run.
        for (String className : new String[]{
                "a.a.b.k",
                "a.a.b.s",
                "a.a.b.u"}) {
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
