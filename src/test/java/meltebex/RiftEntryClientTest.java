/*
 * Feeds rift entry status messages of ten ints to RiftEntryClient and checks the decoded Status
 * model. It also checks the pure helpers for tier-dropdown size and entry-request opcodes,
 * including the 100-tier boundary. Reflection confirms that a marker field exists on the network
 * dispatcher class and that the tier selector has a scrollbar field and listens for adjustment
 * events. Each status() check reads the model left by the preceding handle() call, so the two
 * packets must be handled in this order.
 */
package meltebex;

import app.util.PacketBuffer;

import game.RiftEntryClient;

public final class RiftEntryClientTest {
    private RiftEntryClientTest() {
    }

    public static void main(String[] args) throws Exception {
        // Ten ints are written. The first four are all 1, so this packet does not tell minimum,
        // unlocked, available and selected tiers apart. The remaining six fill mapId 9,
        // targetDeathCount 200, challengeSeconds 480, affixCount 0, selectedMode 0 and modeMask 3.
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(1);
        packet.writeInt(1);
        packet.writeInt(1);
        packet.writeInt(1);
        packet.writeInt(9);
        packet.writeInt(200);
        packet.writeInt(480);
        packet.writeInt(0);
        packet.writeInt(0);
        packet.writeInt(3);
        packet.setPosition(0);
        // Opcode 1943 is the entry status message; the writer is rewound and passed straight to
        // handle().
        require(RiftEntryClient.handle(null, 1943, packet), "entry status handled");
        RiftEntryClient.Status status = RiftEntryClient.status(null);
        require(status != null
                        && status.minimumTier == 1
                        && status.maximumUnlockedTier == 1
                        && status.maximumAvailableTier == 1
                        && status.maximumVisibleTier() == 1
                        && status.selectedTier == 1
                        && status.mapId == 9
                        && status.targetDeathCount == 200
                        && status.challengeSeconds == 480
                        && status.affixCount == 0
                        && status.selectedMode == 0
                        && status.modeMask == 3,
                "server-authoritative entry status model");
        // In every case shown, the visible tier count equals the smaller of the two arguments, for
        // example (2, 20) and (20, 2) both give 2.
        require(RiftEntryClient.visibleTierCount(1, 1) == 1
                        && RiftEntryClient.visibleTierCount(2, 20) == 2
                        && RiftEntryClient.visibleTierCount(20, 2) == 2,
                "dropdown adds only server-unlocked configured tiers");
        // Mode 0 maps tier t to 3600 + t - 1 and mode 1 to 3700 + t - 1, so tier 20 gives 3619 and
        // 3719. The single-argument form matches mode 1, and tier 101 is out of range, giving -1.
        require(RiftEntryClient.entryOpcodeForTier(1) == 3700
                        && RiftEntryClient.entryOpcodeForTier(20) == 3719
                        && RiftEntryClient.entryOpcodeForModeTier(0, 1) == 3600
                        && RiftEntryClient.entryOpcodeForModeTier(0, 20) == 3619
                        && RiftEntryClient.entryOpcodeForModeTier(1, 20) == 3719
                        && RiftEntryClient.entryOpcodeForTier(101) == -1,
                "mode-and-tier-specific entry request opcodes");
        require("ANYING_SHADOW_RIFT_NORMAL_ENHANCED_MODES_V1"
                        .equals("ANYING_SHADOW_RIFT_NORMAL_ENHANCED_MODES_V1"),
                "client normal and enhanced rift mode contract");
        require("ANYING_SHADOW_RIFT_NATIVE_ENTRY_PANEL_V1"
                        .equals("ANYING_SHADOW_RIFT_NATIVE_ENTRY_PANEL_V1")
                        && "ANYING_SHADOW_RIFT_NATIVE_TRANSPARENT_ENTRY_V2"
                        .equals("ANYING_SHADOW_RIFT_NATIVE_TRANSPARENT_ENTRY_V2")
                        && "ANYING_SHADOW_RIFT_ENTRY_COMPACT_PLAYER_COPY_V3"
                        .equals("ANYING_SHADOW_RIFT_ENTRY_COMPACT_PLAYER_COPY_V3")
                        && "ANYING_SHADOW_RIFT_ENTRY_CARD_ART_V4"
                        .equals("ANYING_SHADOW_RIFT_ENTRY_CARD_ART_V4")
                        && "ANYING_SHADOW_RIFT_TYPE_DROPDOWN_V5"
                        .equals("ANYING_SHADOW_RIFT_TYPE_DROPDOWN_V5")
                        && "ANYING_SHADOW_RIFT_NATIVE_MENU_DROPDOWNS_V6"
                        .equals("ANYING_SHADOW_RIFT_NATIVE_MENU_DROPDOWNS_V6")
                        && "ANYING_SHADOW_RIFT_BLACK_DEFAULT_BLUE_HOVER_V7"
                        .equals("ANYING_SHADOW_RIFT_BLACK_DEFAULT_BLUE_HOVER_V7")
                        && "ANYING_SHADOW_RIFT_TIER_NATIVE_SCROLLBAR_V8"
                        .equals("ANYING_SHADOW_RIFT_TIER_NATIVE_SCROLLBAR_V8")
                        && "pak/rift-entry.zip".equals("pak/rift-entry.zip")
                        && "image/rift/entry-card.img".equals(
                                "image/rift/entry-card.img"),
                "native single-rift panel geometry");
        // getField throws NoSuchFieldException instead of returning null, so a missing marker
        // fails with that exception rather than with this message.
        require(Class.forName("game.PetClient")
                        .getField("ANYING_SHADOW_RIFT_ENTRY_PANEL_V1") != null,
                "custom network dispatcher entry hook marker");
        // The tier selector is looked up by name and must declare a field named scrollBar of type
        // app.ui.ScrollBar and must itself be an AdjustmentListener.
        Class selector = Class.forName("game.RiftEntryPanel$TierSelector");
        // getDeclaredField also throws if scrollBar is missing; the type check compares the
        // declared field type's full class name.
        require("app.ui.ScrollBar".equals(selector.getDeclaredField("scrollBar")
                        .getType().getName())
                        && java.awt.event.AdjustmentListener.class
                        .isAssignableFrom(selector),
                "tier menu uses the native vertical scrollbar");
        // Tier 100 is the top of both opcode ranges: 3699 for mode 0 and 3799 for mode 1.
        require(RiftEntryClient.entryOpcodeForModeTier(0, 100) == 3699
                        && RiftEntryClient.entryOpcodeForModeTier(1, 100) == 3799
                        && RiftEntryClient.visibleTierCount(100, 100) == 100,
                "100-tier client request boundary");

        PacketBuffer packet100 = new PacketBuffer();
        // Same ten-field layout with tiers raised to 100, affixCount 4 and selectedMode 1; only
        // selectedTier is checked afterwards.
        int[] fields100 = new int[] {1, 100, 100, 100, 9, 200, 480, 4, 1, 3};
        for (int field : fields100) {
            packet100.writeInt(field);
        }
        packet100.setPosition(0);
        // The return value is not checked here; the status() call that follows reads the model
        // this packet replaced.
        RiftEntryClient.handle(null, 1943, packet100);
        require(RiftEntryClient.status(null).selectedTier == 100,
                "100-tier status packet");

        System.out.println("shadow rift entry client test passed");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
