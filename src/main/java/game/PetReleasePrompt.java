/*
 * Confirms a pet release through the root's shared modal prompt and sends the release request only
 * after confirmation. handle opens the prompt with a new instance as its listener, and
 * actionPerformed later reads the typed text. The slot and pet id are captured when the prompt
 * opens, so a confirmation for a pet no longer in that slot is dropped.
 */
package game;

import app.util.PacketBuffer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Password confirmation gate for releasing a pet.
 */
public final class PetReleasePrompt implements ActionListener {
    public static final String MARKER = "ANYING_PET_RELEASE_PASSWORD_V1";
    private final Object root;
    private final int slot;
    /**
     * Checked on confirmation. If pet 17 is replaced by pet 18 in the same slot, the old prompt
     * cannot release pet 18.
     */
    private final int id;
    private final Object prompt;

    private PetReleasePrompt(Object root, PetClient.PetData pet, Object prompt) {
        this.root = root;
        this.slot = pet.slot;
        this.id = pet.id;
        this.prompt = prompt;
    }

    /**
     * Returns false only when the command is not "release". A missing, active or locked pet still
     * returns true, so the event counts as handled, but no prompt opens.
     */
    public static boolean handle(Object root, int slot, ActionEvent event) {
        if (!"release".equals(event.getActionCommand())) {
            return false;
        }
        PetClient.PetData pet = PetPanel.petAt(PetClient.pets(root), slot);
        if (pet == null || pet.active || pet.locked) {
            return true;
        }
        try {
            Object prompt = PetPanel.call(root, "getPrompt");
            // The prompt is opened by reflection as open(message, command, listener, initial text,
            // modal), with empty initial text and modal set to true. The message includes the pet
            // name and the word delete.
            prompt.getClass()
                    .getMethod("open", String.class, String.class, ActionListener.class,
                            String.class, boolean.class)
                    .invoke(prompt, "\u786e\u5b9a\u653e\u751f\u3010" + pet.name
                                    + "\u3011\u5417\uff1f\u653e\u751f\u540e\u65e0\u6cd5\u627e\u56de\u3002"
                                    + "\u8bf7\u8f93\u5165\u89d2\u8272\u4fdd\u62a4\u5bc6\u7801\uff0c\u6ca1\u6709\u5bc6\u7801\u8bf7\u8f93\u5165delete\uff1a",
                            "confirmPetRelease", new PetReleasePrompt(root, pet, prompt), "",
                            Boolean.TRUE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (!"confirmPetRelease".equals(event.getActionCommand())) {
            return;
        }
        PetClient.PetData pet = PetPanel.petAt(PetClient.pets(root), slot);
        if (pet == null || pet.id != id || pet.active || pet.locked) {
            return;
        }
        try {
            String password = (String) PetPanel.call(prompt, "getText");
            // An empty or null entry sends nothing.
            if (password == null || password.length() == 0) {
                return;
            }
            // The payload is the slot as an int followed by the password as a string, sent with
            // opcode 1906.
            PacketBuffer buffer = new PacketBuffer();
            buffer.writeInt(slot);
            buffer.writeString(password);
            PetClient.sendPacket(root, 1906, buffer);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
