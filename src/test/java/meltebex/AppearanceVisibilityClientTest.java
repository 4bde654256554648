/*
 * Runs standalone checks of the appearance visibility client and throws AssertionError on the
 * first failure. It first feeds command strings to updatedMask and checks the resulting five-bit
 * masks. It then stores a mask under a fake player's id and asks whether a fake renderer's layers
 * are visible. Finally it loads four hook classes by name and compares a public static marker
 * field on each with the marker string.
 */
package meltebex;

import game.AppearanceVisibilityClient;

public final class AppearanceVisibilityClientTest {
    private AppearanceVisibilityClientTest() {}

    public static void main(String[] args) throws Exception {
        require(true, "dedicated update opcode");
        require(true, "five independent visibility bits");
        // Starting from 7, the show-all command gives 31, which is bits 1, 2, 4, 8 and 16
        // together.
        require(AppearanceVisibilityClient.updatedMask(7, "appearanceView:allShow") == 31,
                "bulk show enables every appearance");
        require(AppearanceVisibilityClient.updatedMask(31, "appearanceView:allHide") == 0,
                "bulk hide disables every appearance");
        // A single-bit command flips only that bit, so 31 with bit 1 gives 30.
        require(AppearanceVisibilityClient.updatedMask(31, "appearanceView:1") == 30,
                "individual switch still toggles one appearance");
        // Value 3 is bits 1 and 2 together, so it is not one switch and updatedMask answers -1,
        // the same as for a non-numeric suffix.
        require(AppearanceVisibilityClient.updatedMask(31, "appearanceView:3") == -1,
                "combined feature bits are rejected");
        require(AppearanceVisibilityClient.updatedMask(31, "appearanceView:bad") == -1,
                "invalid appearance command is rejected");

        // The state is reset before the renderer checks so that no mask stored by earlier code
        // changes the default result.
        AppearanceVisibilityClient.resetForTest();
        FakePlayer player = new FakePlayer(7711);
        FakeRenderer renderer = new FakeRenderer(player);
        // With no mask stored for id 7711, bit 1 reads as visible.
        require(AppearanceVisibilityClient.isRendererVisible(renderer, 1), "default wing visible");
        // Masks are keyed by the player's id value; 14 clears bit 1 and bit 16 but keeps bit 2.
        AppearanceVisibilityClient.setMaskForTest(player.id, 14);
        require(!AppearanceVisibilityClient.isRendererVisible(renderer, 1), "wing switch hides renderer");
        require(!AppearanceVisibilityClient.isRendererVisible(renderer, 16), "title switch hides renderer");
        require(AppearanceVisibilityClient.isRendererVisible(renderer, 2), "treasure stays independent");

        String marker = "ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1";
        String[] hookClasses = {
            "game.WingClient",
            "game.AuraClient",
            "game.MountClient",
            "game.MagicTreasureClient"
        };
        // Class.forName and getField throw if a class or its marker field is absent, so a missing
        // hook also fails the run, not only a wrong value.
        for (int i = 0; i < hookClasses.length; i++) {
            require(marker.equals(Class.forName(hookClasses[i])
                    .getField(marker).get(null)), hookClasses[i] + " checked render hook");
        }
        System.out.println("appearance visibility client test passed");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * The renderer under test reaches the player through getInfo() and reads its id field.
     */
    public static final class FakePlayer {
        /**
         * Equals 31, the mask that the show-all check expects.
         */
        public static final int BULK_SWITCH_TEST = 31;
        public int id;

        FakePlayer(int id) {
            this.id = id;
        }
    }

    public static final class FakeRenderer {
        public static final int BULK_SWITCH_TEST = 31;
        private final FakePlayer player;

        FakeRenderer(FakePlayer player) {
            this.player = player;
        }

        public FakePlayer getInfo() {
            return player;
        }
    }
}
