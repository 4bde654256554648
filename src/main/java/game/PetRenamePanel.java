/*
 * Opens the root's shared prompt to rename the pet in a chosen slot and sends the trimmed name
 * when it is confirmed. One panel per root is cached weakly and reused. Each show records the
 * slot, fetches the prompt, prefills the current name and limits input to 12 characters. Any call
 * back from the prompt restores the limit to 50. dataChanged closes an open prompt whose pet has
 * disappeared.
 */
package game;

import app.ui.TextInput;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Native pet-rename prompt. Restores the shared input's character limit when
 * the prompt closes.
 */
public final class PetRenamePanel implements ActionListener {
    public static final String MARKER = "ANYING_PET_RENAME_NATIVE_INPUT_V1";
    /**
     * The map is keyed weakly by root, and each value is a WeakReference to the panel. A panel
     * holds its root strongly, so a plain value would keep the key alive forever.
     */
    private static final Map PANELS = new WeakHashMap();
    private static final String COMMAND = "renamePet";
    private final Object gameRoot;
    private Object prompt;
    private int selectedSlot;

    private PetRenamePanel(Object gameRoot) {
        this.gameRoot = gameRoot;
    }

    /**
     * Defers the work to the AWT event thread.
     */
    static void show(final Object root, final int slot) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                showNow(root, slot);
            }
        });
    }

    /**
     * Synchronized on the class, so two calls cannot both create and cache a panel for the same
     * root. If the cached panel was collected, a new one replaces it.
     */
    private static synchronized void showNow(Object root, int slot) {
        try {
            WeakReference cached = (WeakReference) PANELS.get(root);
            PetRenamePanel panel = cached == null ? null : (PetRenamePanel) cached.get();
            if (panel == null) {
                panel = new PetRenamePanel(root);
                PANELS.put(root, new WeakReference(panel));
            }
            panel.selectedSlot = slot;
            PetClient.PetData pet = panel.current();
            // The prompt does not open if the slot is empty.
            if (pet == null) {
                return;
            }
            panel.prompt = PetPanel.call(root, "getPrompt");
            panel.prompt.getClass()
                    .getMethod("open", String.class, String.class, ActionListener.class,
                            String.class, boolean.class)
                    .invoke(panel.prompt, "\u8bf7\u8f93\u5165\u5ba0\u7269\u65b0\u540d\u5b57\uff081\uff5e12\u4e2a\u5b57\uff09",
                            COMMAND, panel, pet.name, Boolean.TRUE);
            // The limit is applied to the prompt's first TextInput child after open has run.
            input(panel.prompt).setMaxLength(12);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when a prompt was opened, its slot is now empty, the prompt is visible, and its
     * listener field is still this panel. The last check leaves alone a prompt that has since been
     * reopened for another dialog. It closes the prompt by firing the prompt's own action with an
     * empty command, so this panel's actionPerformed restores the limit and sends nothing.
     */
    static void dataChanged(Object root) {
        WeakReference cached = (WeakReference) PANELS.get(root);
        PetRenamePanel panel = cached == null ? null : (PetRenamePanel) cached.get();
        if (panel == null || panel.prompt == null || panel.current() != null) {
            return;
        }
        try {
            if (((Component) panel.prompt).isVisible()
                    && listener(panel.prompt) == panel) {
                ((ActionListener) panel.prompt).actionPerformed(
                        new ActionEvent(panel.prompt, ActionEvent.ACTION_PERFORMED, ""));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (prompt == null) {
            return;
        }
        try {
            TextInput input = input(prompt);
            String name = input.getText() == null ? "" : input.getText().trim();
            // The limit is reset before the command check, so a cancel or forced close also frees
            // the shared input for other dialogs.
            input.setMaxLength(50);
            if (!COMMAND.equals(event.getActionCommand())) {
                return;
            }
            PetClient.PetData pet = current();
            // The name is checked after trimming, so "  abc  " is sent as "abc", and an input of
            // only spaces is rejected as empty.
            if (pet == null || !validName(name)) {
                return;
            }
            PetClient.rename(gameRoot, pet.slot, name);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts 1 to 12 characters by String length. Null, empty and 13 characters are rejected.
     */
    static boolean validName(String name) {
        return name != null && name.length() >= 1 && name.length() <= 12;
    }

    private PetClient.PetData current() {
        return PetPanel.petAt(PetClient.pets(gameRoot), selectedSlot);
    }

    private static TextInput input(Object prompt) {
        Component[] components = ((Container) prompt).getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof TextInput) {
                return (TextInput) components[i];
            }
        }
        // The prompt is expected to contain a TextInput; any other layout fails here and is logged
        // by the callers.
        throw new IllegalStateException("Native name input is missing");
    }

    /**
     * Reads the prompt's private field named listener by reflection. Throws if the prompt's class
     * does not declare it.
     */
    private static Object listener(Object prompt) throws Exception {
        java.lang.reflect.Field field = prompt.getClass().getDeclaredField("listener");
        field.setAccessible(true);
        return field.get(prompt);
    }
}
