/*
 * Tracks, for each owner object, the set of items it currently displays, and hides those items
 * from visible while that owner is a shown AWT Component. reserve replaces an owner's set or drops
 * it when no non-null items are given, and release drops it. All methods synchronize on the class.
 */
package game;

import java.awt.Component;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class RecycleInventoryView {
    public static final String MARKER = "ANYING_RECYCLE_INVENTORY_VIEW_RESERVATION_V1";

    /**
     * Owner keys are weak, so an unreachable owner loses its entry without release; the item sets
     * match by identity, not equals.
     */
    private static final Map OWNERS = new WeakHashMap();

    public static synchronized void reserve(Object owner, Object[] displayed) {
        Map selected = new IdentityHashMap();
        for (int i = 0; i < displayed.length; i++) {
            if (displayed[i] != null) {
                selected.put(displayed[i], Boolean.TRUE);
            }
        }
        if (selected.isEmpty()) {
            OWNERS.remove(owner);
        } else {
            OWNERS.put(owner, selected);
        }
    }

    public static synchronized void release(Object owner) {
        OWNERS.remove(owner);
    }

    public static synchronized Object visible(Object item) {
        if (item == null) {
            return null;
        }
        for (Iterator owners = OWNERS.entrySet().iterator(); owners.hasNext();) {
            Map.Entry owner = (Map.Entry) owners.next();
            Object key = owner.getKey();
            // Owners that are not Components never hide an item.
            if (key instanceof Component && ((Component) key).isVisible()
                    && ((Map) owner.getValue()).containsKey(item)) {
                return null;
            }
        }
        return item;
    }
}
