/*
 * Checks the private hitTest of the inventory panel on the middle row of equipment slots. It
 * builds an InventoryPanel without running its own constructor and gives it a PlayerEquipment
 * holding items in primaryWeapon, gloves and secondaryWeapon. It then calls hitTest at chosen
 * points and reads which object selectedItem holds, comparing by identity. At x 121 and x 91, y 86
 * to 108 must select the slot's item and y 109 nothing, while (121, 52) must select the
 * secondaryWeapon item.
 */
package meltebex;

import app.ui.BasePanel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sun.reflect.ReflectionFactory;

public final class EquipmentSlotAlignTest {
    private static void ok(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void main(String[] args) throws Exception {
        Class<?> boundsClass = Class.forName("app.ui.panel.InventoryPanel");
        // newConstructorForSerialization allocates an InventoryPanel but runs only BasePanel's
        // no-argument constructor. InventoryPanel's own constructor never runs, so the fields it
        // needs are set by reflection below.
        Constructor<?> constructor = ReflectionFactory.getReflectionFactory()
            .newConstructorForSerialization(
                boundsClass,
                BasePanel.class.getDeclaredConstructor()
            );
        constructor.setAccessible(true);
        Object bounds = constructor.newInstance();

        Object resource = Class.forName("app.equipment.PlayerEquipment").newInstance();
        Class<?> equipmentClass = Class.forName("app.equipment.Item");
        // Three separate objects, so == on selectedItem shows exactly which slot was picked.
        Object armor = equipmentClass.getMethod("create", Integer.TYPE)
            .invoke(null, Integer.valueOf(2));
        Object necklace = equipmentClass.getMethod("create", Integer.TYPE)
            .invoke(null, Integer.valueOf(3));
        Object helmet = equipmentClass.getMethod("create", Integer.TYPE)
            .invoke(null, Integer.valueOf(2));
        resource.getClass().getField("primaryWeapon").set(resource, armor);
        resource.getClass().getField("gloves").set(resource, necklace);
        resource.getClass().getField("secondaryWeapon").set(resource, helmet);

        Field equipmentField = boundsClass.getDeclaredField("equipment");
        Field slotField = boundsClass.getDeclaredField("cells");
        Field hoverField = boundsClass.getDeclaredField("selectedItem");
        equipmentField.setAccessible(true);
        slotField.setAccessible(true);
        hoverField.setAccessible(true);
        equipmentField.set(bounds, resource);
        // cells is given an outer array of length 0, so it holds no rows.
        slotField.set(bounds, new int[0][2]);
        Method hitTest = boundsClass.getDeclaredMethod(
            "hitTest",
            new Class[]{Integer.TYPE, Integer.TYPE}
        );
        hitTest.setAccessible(true);

        // x 121 expects the primaryWeapon item and x 91 the gloves item. y 86 and 108 are the
        // first and last interior rows, so the interior spans 108 - 86 + 1 = 23 rows, and 109 is
        // the lower border.
        int[] middleSlotCenters = {121, 91};
        for (int x : middleSlotCenters) {
            Object expected = x == 121 ? armor : necklace;
            hitTest.invoke(bounds, new Object[]{Integer.valueOf(x), Integer.valueOf(86)});
            ok(hoverField.get(bounds) == expected,
                "first interior pixel of middle-row slot selects correct item");
            hitTest.invoke(bounds, new Object[]{Integer.valueOf(x), Integer.valueOf(108)});
            ok(hoverField.get(bounds) == expected,
                "last interior pixel selects same item");
            hitTest.invoke(bounds, new Object[]{Integer.valueOf(x), Integer.valueOf(109)});
            ok(hoverField.get(bounds) == null,
                "lower border does not select middle-row item");
        }

        // (121, 52) lies outside the middle row and must still hit the secondaryWeapon item.
        hitTest.invoke(bounds, new Object[]{Integer.valueOf(121), Integer.valueOf(52)});
        ok(hoverField.get(bounds) == helmet, "helmet geometry unchanged");
        // The slot fields must still hold the same objects after the hit tests.
        ok(resource.getClass().getField("primaryWeapon").get(resource) == armor
                && resource.getClass().getField("gloves").get(resource) == necklace,
            "geometry does not alter equipment ownership");

        System.out.println("EquipmentSlotAlignTest OK: actual native armor / necklace hit boundaries match corrected drawing, helmet and ownership unchanged");
    }
}
