/*
 * A main-method check of the rename lifecycle using a fake prompt, a Panel holding a real
 * TextInput, that closes itself on any action. It reads TextInput's private maxLength by
 * reflection to confirm the limit is 12 while the prompt is open and 50 after it closes. The steps
 * run in order on one prompt: open, cancel, forced close after the pet is removed, and a failed
 * reopen. Each step depends on the state the step before it left.
 */
package game;

import app.ui.TextInput;

import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Checks that rename is opened by the native prompt and holds the name limit
 * only for the prompt's lifetime.
 */
public final class PetRenamePanelTest {
    public static final class Root {
        public final Prompt box = new Prompt();

        public Object getPrompt() {
            return box;
        }
    }

    /**
     * Extends Panel so the casts to Component and Container in PetRenamePanel work, and holds the
     * TextInput as a child so input() can find it.
     */
    public static final class Prompt extends Panel implements ActionListener {
        public final TextInput input = new TextInput();
        /**
         * Named listener because PetRenamePanel reads this field by name to check who owns the prompt.
         */
        private ActionListener listener;
        String message;
        String command;
        boolean modal;

        public Prompt() {
            add(input);
        }

        public void open(String message, String command, ActionListener d,
                      String value, boolean modal) {
            this.message = message;
            this.command = command;
            this.listener = d;
            this.modal = modal;
            input.setText(value);
            setVisible(true);
        }

        /**
         * Plays a close: the listener is cleared and the panel hidden before forwarding, so the
         * forwarded call sees a closed prompt.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            ActionListener d = this.listener;
            this.listener = null;
            setVisible(false);
            if (d != null) {
                d.actionPerformed(event);
            }
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void main(String[] args) throws Exception {
        Root root = new Root();
        Class stateClass = Class.forName("game.PetClient$State");
        java.lang.reflect.Constructor constructor =
                stateClass.getDeclaredConstructor(Object.class);
        constructor.setAccessible(true);
        Object state = constructor.newInstance(root);
        PetClient.PetData pet = new PetClient.PetData();
        pet.slot = 3;
        pet.name = "\u5927\u8001\u9f20";
        java.util.List list = new java.util.ArrayList();
        list.add(pet);
        java.lang.reflect.Field petsField = stateClass.getDeclaredField("pets");
        petsField.setAccessible(true);
        petsField.set(state, list);
        java.lang.reflect.Field statesField = PetClient.class.getDeclaredField("STATES");
        statesField.setAccessible(true);
        ((java.util.Map) statesField.get(null)).put(root, state);

        java.lang.reflect.Method show = PetRenamePanel.class.getDeclaredMethod(
                "showNow", Object.class, int.class);
        show.setAccessible(true);
        show.invoke(null, root, new Integer(3));
        // The input limit is private field maxLength, read here to verify 12 while open and 50 after
        // close.
        java.lang.reflect.Field limitField = TextInput.class.getDeclaredField("maxLength");
        limitField.setAccessible(true);
        require(root.box.modal
                && root.box.message.equals("\u8bf7\u8f93\u5165\u5ba0\u7269\u65b0\u540d\u5b57"
                        + "\uff081\uff5e12\u4e2a\u5b57\uff09")
                && root.box.input.getText().equals("\u5927\u8001\u9f20")
                && limitField.getInt(root.box.input) == 12,
                "native prompt, modal lifecycle, prefilled name and limit");
        // Cancel fires the prompt with an empty command. The panel restores the limit to 50 but
        // sends no rename.
        root.box.actionPerformed(new ActionEvent(root.box, ActionEvent.ACTION_PERFORMED, ""));
        require(!root.box.isVisible() && limitField.getInt(root.box.input) == 50,
                "cancel restores shared input limit");
        show.invoke(null, root, new Integer(3));
        // Removing the pet before dataChanged puts current() at null. The listener field still
        // refers to the panel, so the prompt is closed and the limit reset.
        list.clear();
        PetRenamePanel.dataChanged(root);
        require(!root.box.isVisible() && limitField.getInt(root.box.input) == 50,
                "removed pet closes only its native prompt");
        // With the list empty, showNow returns before open, so the prompt stays hidden from the
        // previous step.
        show.invoke(null, root, new Integer(3));
        require(!root.box.isVisible(), "missing pet cannot open rename");
        // Checks both bounds: 1 and 12 characters are accepted, while empty and 13 characters are
        // rejected.
        require(PetRenamePanel.validName("\u9f20") && PetRenamePanel.validName("123456789012")
                        && !PetRenamePanel.validName("")
                        && !PetRenamePanel.validName("1234567890123"),
                "name bounds retained");
        System.out.println("PetRenamePanelTest passed: native prompt, prefill, "
                + "cancellation, shared limit and missing-pet lifecycle");
    }
}
