/*
 * Saves an inventory panel's selected slot and item when capture is called, and writes them back
 * when a matching confirmation command arrives, so the action acts on the selection from capture
 * time. Both fields are read and written by reflection. Entries are kept per panel in a weak map,
 * and every access synchronizes on that map. A confirmation consumes the saved entry; a null,
 * empty or "no"-prefixed command discards it; any other command leaves it in place.
 */
package game;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.WeakHashMap;

public final class InventoryModalLock {
    /**
     * Panels are weak keys, so a panel that is otherwise unreachable drops its saved selection.
     */
    private static final WeakHashMap LOCKS = new WeakHashMap();

    private InventoryModalLock() {}

    private static final class Selection {
        final int slot;

        final Object item;

        Selection(int slot, Object item) {
            this.slot = slot;
            this.item = item;
        }
    }

    public static void capture(Object panel) {
        if (panel == null) {
            return;
        }

        try {
            Field slotField = field(panel.getClass(), "selectedSlot");
            Field itemField = field(panel.getClass(), "selectedItem");
            Selection selection = new Selection(slotField.getInt(panel), itemField.get(panel));
            synchronized (LOCKS) {
                // A second capture before confirmation replaces the earlier entry.
                LOCKS.put(panel, selection);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static void restoreForConfirmation(Object panel, Object action) {
        if (panel == null || !(action instanceof java.awt.event.ActionEvent)) {
            return;
        }

        String command = ((java.awt.event.ActionEvent) action).getActionCommand();
        if (!isInventoryConfirmation(command)) {
            // Other commands that are not confirmations keep the entry for a later confirmation.
            if (command == null || command.length() == 0 || command.startsWith("no")) {
                clear(panel);
            }
            return;
        }

        Selection selection;
        synchronized (LOCKS) {
            // Removing rather than reading means each capture is restored at most once.
            selection = (Selection) LOCKS.remove(panel);
        }
        // With no earlier capture, or with the entry already used or discarded, the panel's
        // current selection stays.
        if (selection == null) {
            return;
        }

        try {
            Field slotField = field(panel.getClass(), "selectedSlot");
            Field itemField = field(panel.getClass(), "selectedItem");
            slotField.setInt(panel, selection.slot);
            itemField.set(panel, selection.item);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private static void clear(Object panel) {
        synchronized (LOCKS) {
            LOCKS.remove(panel);
        }
    }

    private static boolean isInventoryConfirmation(String command) {
        // Only the amount drop is matched by prefix, so suffixed variants count; its null check
        // comes first because && binds tighter than ||. Every other command must match exactly.
        return "yesDrop".equals(command)
                || command != null && command.startsWith("yesDropAmount")
                || "yesSell".equals(command)
                || "yesMoveToShop".equals(command)
                || "yesAddTradeGoods".equals(command)
                || "yesMoveToStore".equals(command)
                || "yesMoveToContainer".equals(command);
    }

    private static Field field(Class type, String name) throws Exception {
        Class current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        // The message names the class where the search started.
        throw new NoSuchFieldException(type.getName() + '.' + name);
    }
}
