package game;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;

/**
 * Pet button action. It reads the inventory panel's field "root" and toggles the pet panel with it.
 * Failures are printed and ignored.
 */
public final class PetButtonHandler implements ActionListener {

    private final Object inventoryPanel;

    public PetButtonHandler(Object inventoryPanel) {
        this.inventoryPanel = inventoryPanel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            PetPanelToggle.toggle(field(inventoryPanel, "root"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches the class and then its superclasses for the named field, because it may be declared
     * on a parent. Throws NoSuchFieldException only after reaching Object.
     */
    private static Object field(Object owner, String name) throws Exception {
        Class type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
