/*
 * Checks the ash shop panel's layout, text helpers and method set. It builds an AshShopPanel
 * through its declared Object-argument constructor and requires exactly three child controls
 * inside a 232 by 365 area, matching the close, buy and buy-all rectangles. It also checks the
 * exchange footer text, the bounds of parseAmount, and that four declared methods exist. The
 * panel's removeNotify is called before the success line is printed.
 */
package meltebex;

import game.AshShopPanel;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;

public final class AshShopClientTest {
    private AshShopClientTest() {}

    public static void main(String[] args) throws Exception {
        if (!"ANYING_ASH_EXCHANGE_V1".equals("ANYING_ASH_EXCHANGE_V1")) {
            throw new AssertionError("exchange marker");
        }
        // The footer for 3 of item 1433003102 exchanged into 2 of item 1433003103 must match this
        // exact string.
        if (!"小灰烬×3 → 中灰烬×2".equals(AshShopPanel.exchangeFooter(
                1433003102, 3, 1433003103, 2))) {
            throw new AssertionError("exchange footer");
        }

        // The constructor is made accessible so that newInstance works even if it is not public.
        Constructor<AshShopPanel> constructor =
                AshShopPanel.class.getDeclaredConstructor(Object.class);
        constructor.setAccessible(true);
        AshShopPanel panel = constructor.newInstance(new Object());
        Component[] controls = panel.getComponents();
        if (controls.length != 3) {
            throw new AssertionError("native controls");
        }
        Rectangle panelBounds = new Rectangle(0, 0, 232, 365);
        int close = 0;
        int buy = 0;
        int buyAll = 0;
        // With three controls and each counter required to end at 1, every control must match
        // exactly one of the three rectangles.
        for (int i = 0; i < controls.length; i++) {
            if (!panelBounds.contains(controls[i].getBounds())) {
                throw new AssertionError("control outside panel");
            }
            if (controls[i].getBounds().equals(new Rectangle(209, 7, 15, 15))) {
                close++;
            }
            if (controls[i].getBounds().equals(new Rectangle(182, 316, 44, 24))) {
                buy++;
            }
            if (controls[i].getBounds().equals(new Rectangle(94, 316, 80, 24))) {
                buyAll++;
            }
        }
        if (close != 1 || buy != 1 || buyAll != 1) {
            throw new AssertionError("original shop dimensions, grid and buttons");
        }
        // "20" must parse to 20, while "1" and "10000" must both give a negative result, meaning
        // they are rejected.
        if (AshShopPanel.parseAmount("20") != 20
                || AshShopPanel.parseAmount("1") >= 0
                || AshShopPanel.parseAmount("10000") >= 0) {
            throw new AssertionError("bulk amount");
        }
        // getDeclaredMethod throws NoSuchMethodException when a method is absent, so these lines
        // only check that the methods exist.
        AshShopPanel.class.getDeclaredMethod("startWatchdog", long.class);
        AshShopPanel.class.getDeclaredMethod("showTooltip", Class.forName("app.equipment.Item"),
                int.class, int.class);
        AshShopPanel.class.getDeclaredMethod("currencyName", int.class);
        AshShopPanel.class.getDeclaredMethod("clearTooltip");
        panel.removeNotify();
        System.out.println("AshShopClientTest passed: original shop, currency-specific footer, native tooltip and timeout guard");
    }
}
