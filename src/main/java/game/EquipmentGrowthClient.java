/*
 * Computes how much worn equipment adds to an attribute readout and draws that readout.
 * displayBonus checks the attribute type against the hero's class, then sums
 * EquipmentGrowthRules.amount over nine equipment slots using a stat that depends on the class.
 * drawAttributeNumber instead reaches the hero through a reflected controller field and its
 * getPlayer method, lets GemRebirthClient.growthAddition adjust the base value, and passes the
 * result to GemClient.drawAttributeNumber. No state is kept between calls.
 */
package game;

import app.equipment.Item;
import app.equipment.PlayerEquipment;
import app.equipment.Weapon;
import app.equipment.Armor;
import app.model.Hero;

import app.ui.RenderCanvas;

import game.quality.EquipmentGrowthRules;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class EquipmentGrowthClient {
    public static final String MARKER = "ANYING_NONWEAPON_GROWTH_DISPLAY_V2";

    private EquipmentGrowthClient() {
    }

    /**
     * Only attribute types 4 to 7 get a bonus; types 4 and 5 count as female, 6 and 7 as male, and
     * the bonus applies only when this differs from hero.classIndex == 1.
     */
    public static int displayBonus(Object mainView, int attributeType) {
        if (!(mainView instanceof Hero) || attributeType < 4
                || attributeType > 7) {
            return 0;
        }
        Hero hero = (Hero) mainView;
        boolean female = attributeType <= 5;
        // female is true for types 4 and 5, so type 4 with classIndex 1, or type 6 with classIndex
        // 0, returns 0 here, while type 4 with classIndex 0 goes on to sum the equipment.
        if (female == (hero.classIndex == 1)) {
            return 0;
        }
        PlayerEquipment equipment = hero.equipment;
        if (equipment == null) {
            return 0;
        }
        // Class 0 uses dexterity, class 1 wisdom; any other class uses strength.
        int fashion = hero.classIndex == 0 ? hero.dexterity
                : hero.classIndex == 1 ? hero.wisdom : hero.strength;
        Item[] worn = {
                equipment.primaryWeapon,
                equipment.secondaryWeapon,
                equipment.tertiaryWeapon,
                equipment.quaternaryWeapon,
                equipment.helmet,
                equipment.chestplate,
                equipment.gloves,
                equipment.boots,
                equipment.cape
        };
        // Summed as a long and clamped to Integer.MAX_VALUE on return, so large per-item amounts
        // cannot wrap the int result; only the upper end is clamped.
        long total = 0L;
        for (Item item : worn) {
            if (item == null || !item.isActive()) {
                continue;
            }
            // Weapons pass their level and armor its slotType as the third argument; any other
            // item kind passes 0.
            int wearSlot = item instanceof Weapon ? ((Weapon) item).level
                    : item instanceof Armor ? ((Armor) item).slotType : 0;
            total += (long) EquipmentGrowthRules.amount(
                    item.quality, item.kind, wearSlot, hero.level, fashion);
        }
        return (int) Math.min((long) Integer.MAX_VALUE, total);
    }

    public static int drawAttributeNumber(
            RenderCanvas canvas, int baseValue, int x, int y, Object mainView, int attributeType) {
        // On any reflection failure the base value is drawn without the growth bonus.
        int displayed = baseValue;
        try {
            // Walk up the class hierarchy to find the attribute root field.
            Class<?> root = mainView.getClass();
            Field panelField = null;
            while (root != null && panelField == null) {
                try {
                    panelField = root.getDeclaredField("controller");
                } catch (NoSuchFieldException ignored) {
                    root = root.getSuperclass();
                }
            }
            if (panelField == null) {
                // Thrown into the catch below, so a view without a controller field anywhere in
                // its hierarchy draws the unadjusted base value.
                throw new NoSuchFieldException("attribute root");
            }
            panelField.setAccessible(true);
            Object panel = panelField.get(mainView);
            Class<?> panelType = panel == null ? null : panel.getClass();
            // getMethod finds only public methods, so getPlayer must be public; a null controller
            // value leaves models and list null, and growthAddition then receives a null hero.
            Method models = panelType == null ? null : panelType.getMethod("getPlayer");
            Object list = models == null ? null : models.invoke(panel);
            displayed = GemRebirthClient.growthAddition(baseValue, (Hero) list, attributeType);
        } catch (Exception failure) {
            failure.printStackTrace();
        }
        return GemClient.drawAttributeNumber(canvas, displayed, x, y, mainView, attributeType);
    }
}
