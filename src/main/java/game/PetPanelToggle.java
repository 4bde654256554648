/*
 * Opens or closes the pet panel for a root, doing the work later on the AWT event thread.
 */
package game;

import java.awt.EventQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

public final class PetPanelToggle {
    private PetPanelToggle() {
    }

    public static void toggle(final Object root) {
        if (root == null) {
            return;
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads PetPanel's private PANELS cache directly and casts its values to
                    // WeakReference. If the panel is missing, collected or hidden, show is called;
                    // if it is visible, it is hidden.
                    Field field = PetPanel.class.getDeclaredField("PANELS");
                    field.setAccessible(true);
                    WeakReference cached = (WeakReference) ((Map) field.get(null)).get(root);
                    PetPanel panel = cached == null ? null : (PetPanel) cached.get();
                    if (panel != null && panel.isVisible()) {
                        panel.setVisible(false);
                    } else {
                        PetPanel.show(root);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }
}
