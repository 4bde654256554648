/*
 * Handles the openPetPanel action by reading the private root field from the listener, searching
 * its superclasses, and toggling the pet panel for that root. It returns true for this command
 * even if toggling fails, so the event still counts as handled.
 */
package game;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;

public final class PetNavigationHandler {
    private PetNavigationHandler() {
    }

    public static boolean handle(ActionEvent event, Object actionListener) {
        if (event == null || !"openPetPanel".equals(event.getActionCommand())) {
            return false;
        }
        try {
            PetPanelToggle.toggle(field(actionListener, "root"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }

    private static Object field(Object object, String name) throws Exception {
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
