/*
 * Checks PetPanel's mode labels, mode cycling and pickup-skill detection as a plain main program
 * that throws AssertionError at the first failed check.
 */
package game;

public final class PetModeClientTest {
    public static void main(String[] args) {
        require("战斗".equals(PetPanel.modeName(0)), "combat label");
        require("跟随".equals(PetPanel.modeName(1)), "follow label");
        require("拾取".equals(PetPanel.modeName(2)), "pickup label");
        // With the pickup skill the modes cycle 0, 1, 2, 0, and an unknown mode such as 99
        // restarts at 0.
        require(PetPanel.nextMode(0, true) == 1
                && PetPanel.nextMode(1, true) == 2
                && PetPanel.nextMode(2, true) == 0
                && PetPanel.nextMode(99, true) == 0, "three-mode cycle");
        // Without the pickup skill, mode 1 goes back to 0, skipping 2, and a stored mode 2 also
        // resets to 0.
        require(PetPanel.nextMode(0, false) == 1
                && PetPanel.nextMode(1, false) == 0
                && PetPanel.nextMode(2, false) == 0, "pets without pickup skill skip pickup mode");
        // Skill ids 99000601 and 99000602 count as pickup skills, 99000101 does not, and a null
        // array means no pickup skill.
        require(PetPanel.hasPickupSkill(new int[]{99000601, 0})
                && PetPanel.hasPickupSkill(new int[]{99000602, 0})
                && !PetPanel.hasPickupSkill(new int[]{99000101, 0})
                && !PetPanel.hasPickupSkill(null), "pickup skill detection");
        System.out.println("PetModeClientTest OK: skill-aware combat/follow/pickup cycle");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
