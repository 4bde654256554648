package game;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;

/** Discard handling for pet tokens held in the inventory. */
public final class PetTokenDiscardPolicy {
    public static final String MARKER = "ANYING_PET_TOKEN_DISCARD_RELEASE";
    private PetTokenDiscardPolicy() {}

    /**
     * Sets the selected token's flags to 1 ahead of the drop confirmation; a non-token selection is
     * left untouched. The first commit names the field "P"; no code shows which Item field that
     * is, and flags (unused by type-5 items) is a guess.
     */
    public static void prepare(Object inventory) {
        Object token = selectedToken(inventory);
        if (token != null) try { field(token.getClass(), "flags").setInt(token, 1); }
        catch (Throwable t) { t.printStackTrace(); }
    }

    /** Releases the selected pet token when its drop is confirmed; returns whether it was handled. */
    public static boolean handleConfirmation(Object inventory, Object action) {
        // Restored before checking the command so every confirmation, including refusals, undoes
        // the modal lock.
        InventoryModalLock.restoreForConfirmation(inventory, action);
        if (action instanceof ActionEvent
                && "yesDrop".equals(((ActionEvent) action).getActionCommand())) {
            Object token = selectedToken(inventory);
            // Returns false so the inventory's normal drop path handles non-token items.
            if (token == null) return false;
            try {
                int slot = field(inventory.getClass(), "selectedSlot").getInt(inventory);
                PetClient.releaseToken(field(inventory.getClass(), "root").get(inventory), slot,
                        field(token.getClass(), "id").getInt(token),
                        field(token.getClass(), "data").getInt(token));
            } catch (Throwable t) { t.printStackTrace(); }
            // Returns true even when the release call fails, so the default drop never runs for a
            // pet token.
            return true;
        }
        return false;
    }

    private static Object selectedToken(Object inventory) {
        if (inventory == null) return null;
        try {
            Object hero = field(inventory.getClass(), "selectedItem").get(inventory);
            // Only objects of class app.equipment.Hero with subType equal to 42 count as pet tokens.
            if (hero == null || !"app.equipment.Hero".equals(hero.getClass().getName())
                    || field(hero.getClass(), "subType").getInt(hero) != 42) return null;
            return hero;
        } catch (Throwable t) { t.printStackTrace(); return null; }
    }

    /**
     * Walks up the superclass chain because the field may be declared on a parent class.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f; }
            catch (NoSuchFieldException ignored) {}
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }
}
