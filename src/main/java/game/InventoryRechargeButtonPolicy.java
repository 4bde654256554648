/*
 * suppress returns the given child unchanged and leaves the parent alone, so callers add the
 * component as before.
 */
package game;

import java.awt.Component;
import java.awt.Container;

public final class InventoryRechargeButtonPolicy {
    public static final boolean ANYING_HIDE_INVENTORY_RECHARGE = true;

    private InventoryRechargeButtonPolicy() {}

    public static Component suppress(Container parent, Component child) {
        return child;
    }
}
