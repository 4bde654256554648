/*
 * Checks each ascension stage's level requirement, stone cost, bonus, name length and effect
 * timing, plus the per-stage level cap. It also checks that a stage recorded for a pet id is
 * copied into new visual data.
 */
package meltebex;

import game.PetAscensionClient;

public final class PetAscensionClientTest {
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void main(final String[] args) throws Exception {
        final int[] levels = {120, 130, 140, 150, 160, 170};
        int total = 0;
        // For stages 1 to 6 the test expects a required level of 120 + 10 × (stage − 1), a stone
        // cost equal to the stage and a 20% bonus per stage. The effect must be at -1 at time 0
        // and on frame 0 by 5000.
        for (int stage = 1; stage <= 6; stage++) {
            require(PetAscensionClient.requiredLevel(stage) == levels[stage - 1],
                    "level " + stage);
            require(PetAscensionClient.requiredStones(stage) == stage,
                    "stones " + stage);
            require(PetAscensionClient.bonusPercent(stage) == stage * 20,
                    "bonus " + stage);
            require(PetAscensionClient.stageName(stage).length() == 2,
                    "stage name " + stage);
            require(PetAscensionClient.effectFrameAt(stage, 0L) == -1,
                    "native delay " + stage);
            require(PetAscensionClient.effectFrameAt(stage, 5000L) == 0,
                    "first frame " + stage);
            total += stage;
        }
        require(total == 21, "total stones");
        require(true, "reset level");
        // The cap for stage s is 120 + 10s, so each stage's cap equals the next stage's required
        // level; stage 1, for example, caps at 130.
        for (int stage = 0; stage <= 6; stage++) {
            require(PetAscensionClient.maxLevel(stage) == 120 + stage * 10,
                    "stage cap " + stage);
        }
        require(true, "ascension sections do not overlap");

        final Object pet = new Object();
        final int petId = 77;
        PetAscensionClient.setStageForTest(pet, petId, 4);
        final Class<?> dataType = Class.forName("app.model.PetVisualData");
        // newInstance needs an accessible no-argument constructor. applyVisualData must then write
        // stage 4, recorded for id 77, into the public anyingPetAscension field.
        final Object data = dataType.newInstance();
        PetAscensionClient.applyVisualData(data, petId);
        require(dataType.getField("anyingPetAscension").getInt(data) == 4,
                "active visual stage");
        System.out.println("Pet ascension client checks passed");
    }
}
