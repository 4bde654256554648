/*
 * actionPerformed runs one sort at a time and, if anything throws, shows a failure message through
 * the root's notifier. sortInventory copies the bag's items and counts into local arrays and calls
 * sendPoint(source, target) on the object from getServer once per move. After each call it updates
 * the local copies, so later decisions never re-read the bag. A merge pass fills partial stacks
 * first; a selection-sort pass then orders the slots by kind and id. All access to client objects
 * goes through reflection lookups that also search superclasses.
 */
package game;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Inventory sorter. It merges stacks and reorders items through the client's
 * grid move operation.
 */
public final class InventorySorter implements ActionListener {
    public static final String NOOP_MARKER =
            "ANYING_INVENTORY_SORT_NOOP_SILENT_V1";

    private final Object inventoryPanel;
    /**
     * Set for the duration of one sort, so a second action arriving meanwhile returns at once; it
     * is cleared in finally even when sorting fails.
     */
    private boolean sorting;

    public InventorySorter(Object inventoryPanel) {
        this.inventoryPanel = inventoryPanel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (sorting) {
            return;
        }
        sorting = true;
        try {
            sortInventory();
        } catch (Exception exception) {
            exception.printStackTrace();
            // Only failures are reported; a successful sort, even one that moves nothing, shows no
            // message, and the move count is not used here.
            showMessage("背包整理失败，请重试");
        } finally {
            sorting = false;
        }
    }

    private int sortInventory() throws Exception {
        // The hero's own bag, also while the panel shows another player's equipment (message 282).
        Object pack = getField(invokeNoArgs(getField(inventoryPanel, "root"), "getPlayer"), "equipment");
        if (pack == null) {
            throw new IllegalStateException("Inventory data is not ready");
        }
        // Later passes work only on the local copies; raw itself is never written here.
        Object[] raw = (Object[]) getField(pack, "items");
        Object[] items = new Object[raw.length];
        int[] counts = new int[raw.length];
        for (int index = 0; index < raw.length; index++) {
            items[index] = raw[index];
            if (raw[index] != null) {
                counts[index] = getIntField(raw[index], "count");
            }
        }

        Object grid = invokeNoArgs(getField(inventoryPanel, "root"), "getServer");
        Method move = grid.getClass().getMethod("sendPoint", new Class[] {
            Integer.TYPE, Integer.TYPE
        });
        int moved = 0;

        // Merge duplicate stackable items before final ordering.
        for (int target = 0; target < items.length; target++) {
            Object targetItem = items[target];
            if (targetItem == null) {
                continue;
            }
            int maxCount = getIntField(targetItem, "maxStack");
            // Items with maxStack 0 or 1 cannot stack, and stacks that are already full are
            // skipped.
            if (maxCount <= 1 || counts[target] >= maxCount) {
                continue;
            }
            int goodsId = getIntField(targetItem, "id");
            // Scans only later slots and stops once the target stack is full.
            for (int source = target + 1;
                    source < items.length && counts[target] < maxCount; source++) {
                Object sourceItem = items[source];
                if (sourceItem == null || getIntField(sourceItem, "id") != goodsId) {
                    continue;
                }
                move.invoke(grid, new Object[] {
                    new Integer(source), new Integer(target)
                });
                moved++;
                // Example: with maxStack 20, a target of 15 and a source of 12 leave the target at
                // 20 and 7 still in the source slot; a source of 4 would give 19 and an empty
                // source.
                int merged = counts[target] + counts[source];
                if (merged > maxCount) {
                    counts[target] = maxCount;
                    counts[source] = merged - maxCount;
                } else {
                    counts[target] = merged;
                    counts[source] = 0;
                    // Nulling the emptied slot makes the ordering pass treat it as free.
                    items[source] = null;
                }
            }
        }

        // Selection sort minimizes movement. Empty slots naturally receive the
        // largest key and remain at the end.
        for (int index = 0; index < items.length; index++) {
            int bestIndex = index;
            for (int candidate = index + 1; candidate < items.length; candidate++) {
                // comesBefore is strict, so among items with equal kind and id the earliest slot
                // is kept as best.
                if (comesBefore(items[candidate], items[bestIndex])) {
                    bestIndex = candidate;
                }
            }
            // Skips an item already in place; a null best means only empty slots remain from here
            // on, so nothing is moved.
            if (bestIndex == index || items[bestIndex] == null) {
                continue;
            }

            // The last index never has a candidate, so this pass sends at most items.length − 1
            // moves.
            move.invoke(grid, new Object[] {
                new Integer(bestIndex), new Integer(index)
            });
            moved++;

            // Swapping the local entries keeps items and counts aligned with the move for the
            // remaining passes.
            Object item = items[index];
            items[index] = items[bestIndex];
            items[bestIndex] = item;
            int count = counts[index];
            counts[index] = counts[bestIndex];
            counts[bestIndex] = count;
        }
        return moved;
    }

    private static boolean comesBefore(Object candidate, Object current) throws Exception {
        // Orders non-null before null, then lower kind first, then lower id: kind 2 id 5 comes
        // before kind 3 id 1. Equal kind and id returns false.
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        int candidateWeight = getIntField(candidate, "kind");
        int currentWeight = getIntField(current, "kind");
        if (candidateWeight != currentWeight) {
            return candidateWeight < currentWeight;
        }
        return getIntField(candidate, "id") < getIntField(current, "id");
    }

    private void showMessage(String text) {
        try {
            Object history = invokeNoArgs(getField(inventoryPanel, "root"), "getNotifier");
            Method add = history.getClass().getMethod("show", new Class[] {
                String.class, Integer.TYPE
            });
            add.invoke(history, new Object[] {
                text, new Integer(0xFF00FF00)
            });
        } catch (Exception ignored) {
            // The message is optional; failures to show it are ignored.
        }
    }

    private static Object invokeNoArgs(Object target, String name) throws Exception {
        // getMethod finds only public methods, including inherited ones.
        return target.getClass().getMethod(name, new Class[0])
                .invoke(target, new Object[0]);
    }

    private static int getIntField(Object target, String name) throws Exception {
        return findField(target.getClass(), name).getInt(target);
    }

    private static Object getField(Object target, String name) throws Exception {
        return findField(target.getClass(), name).get(target);
    }

    private static Field findField(Class type, String name) throws Exception {
        Class current = type;
        // Walks from the runtime class through its superclasses, so private fields declared in a
        // superclass are found too.
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
