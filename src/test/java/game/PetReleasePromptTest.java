/*
 * A main-method check of the release flow against a fake root whose prompt records open arguments
 * and whose network counts packets. Pet state is injected by reflection into PetClient's private
 * STATES map, so PetClient.pets(root) finds the pet. The steps run in order on shared objects:
 * open, empty-command call, confirm, confirm after the pet id changes, then active and locked
 * pets.
 */
package game;

import app.util.PacketBuffer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

/**
 * Checks that release opens one native confirmation and never sends the
 * release packet before explicit confirmation.
 */
public final class PetReleasePromptTest {
    public static final class Root {
        public final Prompt box = new Prompt();
        public final Network network = new Network();

        /**
         * Stands in for the root's prompt accessor that PetPanel.call(root, "getPrompt") reaches.
         */
        public Object getPrompt() {
            return box;
        }

        public Object getServer() {
            return network;
        }
    }

    /**
     * Counts sendPacket calls and keeps the last opcode. The assertions rely on the release
     * request arriving here through root.getServer.
     */
    public static final class Network {
        int count;
        int opcode;

        public boolean sendPacket(int opcode, PacketBuffer ignored) {
            count++;
            this.opcode = opcode;
            return true;
        }
    }

    /**
     * open only stores its arguments. getText returns value, which the test sets to play the
     * user's typed password.
     */
    public static final class Prompt {
        ActionListener listener;
        String message;
        String value;
        boolean modal;

        public void open(String message, String ignored, ActionListener listener,
                      String value, boolean modal) {
            this.message = message;
            this.listener = listener;
            this.value = value;
            this.modal = modal;
        }

        public String getText() {
            return value;
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void main(String[] args) throws Exception {
        Root root = new Root();
        // PetClient$State is built through its private constructor with the root, then its pets
        // list is set, so the test controls exactly which pet sits in slot 3.
        Class stateClass = Class.forName("game.PetClient$State");
        java.lang.reflect.Constructor constructor =
                stateClass.getDeclaredConstructor(Object.class);
        constructor.setAccessible(true);
        Object state = constructor.newInstance(root);
        PetClient.PetData pet = new PetClient.PetData();
        pet.slot = 3;
        pet.id = 17;
        pet.name = "\u5927\u8001\u9f20";
        java.util.List list = new java.util.ArrayList();
        list.add(pet);
        java.lang.reflect.Field petsField = stateClass.getDeclaredField("pets");
        petsField.setAccessible(true);
        petsField.set(state, list);
        java.lang.reflect.Field statesField = PetClient.class.getDeclaredField("STATES");
        statesField.setAccessible(true);
        ((Map) statesField.get(null)).put(root, state);
        ActionEvent release = new ActionEvent(root, ActionEvent.ACTION_PERFORMED, "release");
        ActionEvent confirm = new ActionEvent(root, ActionEvent.ACTION_PERFORMED,
                "confirmPetRelease");

        // The message must contain the pet name and the word delete, and no packet may be sent
        // yet.
        require(PetReleasePrompt.handle(root, 3, release) && root.box.modal
                && root.box.message.indexOf("\u5927\u8001\u9f20") >= 0
                && root.box.message.indexOf("delete") >= 0 && root.network.count == 0,
                "open native confirmation without release");
        root.box.value = "delete";
        // An event with an empty command plays a cancel. actionPerformed ignores it even though a
        // password is present.
        root.box.listener.actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, ""));
        require(root.network.count == 0, "cancel sends no packet");
        // Exactly one packet with opcode 1906 follows the confirm command.
        root.box.listener.actionPerformed(confirm);
        require(root.network.count == 1 && root.network.opcode == 1906,
                "confirmed request uses existing release protocol");

        // The reopened prompt captures id 17, and the id then changes to 18, so the confirmation
        // must be ignored and the count stays 1.
        PetReleasePrompt.handle(root, 3, release);
        pet.id = 18;
        root.box.value = "delete";
        root.box.listener.actionPerformed(confirm);
        require(root.network.count == 1, "replacement in same slot cannot be released by old prompt");

        pet.active = true;
        // The listener is cleared first, so a non-null listener after handle would show that a
        // prompt was opened for the active or locked pet.
        root.box.listener = null;
        PetReleasePrompt.handle(root, 3, release);
        require(root.box.listener == null, "active pet rejected");
        pet.active = false;
        pet.locked = true;
        PetReleasePrompt.handle(root, 3, release);
        require(root.box.listener == null, "locked pet rejected");
        System.out.println("PetReleasePromptTest passed: native prompt, cancellation, "
                + "original protocol, exact pet and release restrictions");
    }
}
