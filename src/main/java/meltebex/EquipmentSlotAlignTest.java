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
        Class<?> boundsClass = Class.forName("a.a.a.a.R");
        // A serialization constructor creates the panel without running its constructor, which
        // keeps UI setup out of the hit test.
        Constructor<?> constructor = ReflectionFactory.getReflectionFactory()
            .newConstructorForSerialization(
                boundsClass,
                BasePanel.class.getDeclaredConstructor()
            );
        constructor.setAccessible(true);
        Object bounds = constructor.newInstance();

        Object resource = Class.forName("a.a.b.r").newInstance();
        Class<?> equipmentClass = Class.forName("a.a.b.n");
        // The same factory argument 2 builds both armor and helmet, so the hover check tells them
        // apart by object identity.
        Object armor = equipmentClass.getMethod("a", Integer.TYPE)
            .invoke(null, Integer.valueOf(2));
        Object necklace = equipmentClass.getMethod("a", Integer.TYPE)
            .invoke(null, Integer.valueOf(3));
        Object helmet = equipmentClass.getMethod("a", Integer.TYPE)
            .invoke(null, Integer.valueOf(2));
        resource.getClass().getField("e").set(resource, armor);
        resource.getClass().getField("k").set(resource, necklace);
        resource.getClass().getField("f").set(resource, helmet);

        Field equipmentField = boundsClass.getDeclaredField("b");
        Field slotField = boundsClass.getDeclaredField("e");
        Field hoverField = boundsClass.getDeclaredField("f");
        equipmentField.setAccessible(true);
        slotField.setAccessible(true);
        hoverField.setAccessible(true);
        equipmentField.set(bounds, resource);
        // An empty slot array leaves only the equipment geometry for the hit test.
        slotField.set(bounds, new int[0][2]);
        Method hitTest = boundsClass.getDeclaredMethod(
            "c",
            new Class[]{Integer.TYPE, Integer.TYPE}
        );
        hitTest.setAccessible(true);

        // x 121 is the armor column and x 91 the necklace column; y 86 to 108 are the inside rows,
        // and y 109 is on the border.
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

        // y 52 probes the helmet row to confirm it still resolves separately.
        hitTest.invoke(bounds, new Object[]{Integer.valueOf(121), Integer.valueOf(52)});
        ok(hoverField.get(bounds) == helmet, "helmet geometry unchanged");
        // Hit testing must only set the hover field and never reassign equipment references.
        ok(resource.getClass().getField("e").get(resource) == armor
                && resource.getClass().getField("k").get(resource) == necklace,
            "geometry does not alter equipment ownership");

        System.out.println("EquipmentSlotAlignTest OK: actual native armor / necklace hit boundaries match corrected drawing, helmet and ownership unchanged");
    }
}
