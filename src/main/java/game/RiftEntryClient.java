/*
 * Handles the rift entry status packet and turns tier and mode choices into entry requests. handle
 * first offers each packet to RiftAffixClient. It then decodes its own opcode, validates the tier
 * range, selection, limits and mode fields, stores the resulting Status per root (or in a test
 * slot when root is null) and opens RiftEntryPanel. enter checks a requested tier and mode against
 * the stored Status before sending the opcode that encodes both. Tiers map onto two opcode blocks
 * of 100, one for each mode.
 */
package game;

import app.util.PacketBuffer;

import java.util.Map;
import java.util.WeakHashMap;

public final class RiftEntryClient {
    public static final String MARKER = "ANYING_SHADOW_RIFT_ENTRY_PANEL_V1";
    public static final String MODE_MARKER =
            "ANYING_SHADOW_RIFT_NORMAL_ENHANCED_MODES_V1";
    public static final int STATUS_OPCODE = 1943;
    public static final int ENTER_OPCODE_BASE = 3700;
    public static final int NORMAL_ENTER_OPCODE_BASE = 3600;
    public static final int MAX_TIERS = 100;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_ENHANCED = 1;
    /**
     * Bits 0 and 1 mark normal and enhanced, giving 3. A status mask must share at least one of
     * these bits.
     */
    public static final int MODE_MASK = (1 << MODE_NORMAL) | (1 << MODE_ENHANCED);
    private static final Map STATES = new WeakHashMap();
    private static volatile Status testStatus;

    private RiftEntryClient() {
    }

    public static boolean handle(Object root, int opcode, Object payload) {
        // Affix packets are tried first, so callers can route every opcode through this method
        // alone.
        if (RiftAffixClient.handle(root, opcode, payload)) {
            return true;
        }
        if (opcode != STATUS_OPCODE) {
            return false;
        }
        try {
            PacketBuffer packet = (PacketBuffer) payload;
            int minimumTier = packet.readInt();
            int maximumUnlockedTier = packet.readInt();
            int maximumAvailableTier = packet.readInt();
            int selectedTier = packet.readInt();
            int mapId = packet.readInt();
            int deathTarget = packet.readInt();
            int timeLimitSeconds = packet.readInt();
            int affixCount = packet.readInt();
            // The two mode fields are optional at the end of the packet. When they are absent, the
            // status defaults to enhanced mode with only enhanced allowed (mask 2).
            int selectedMode = packet.remaining() >= 4 ? packet.readInt() : MODE_ENHANCED;
            int modeMask = packet.remaining() >= 4 ? packet.readInt() : (1 << MODE_ENHANCED);
            // Computed before validation so the selected tier can be checked against the lower of
            // the two maximums.
            int visibleTierCount = visibleTierCount(maximumUnlockedTier, maximumAvailableTier);
            // Any single bad field rejects the whole packet and leaves the stored status
            // unchanged. The selected mode must also be one of the bits set in modeMask.
            if (minimumTier < 1 || minimumTier > MAX_TIERS
                    || maximumUnlockedTier < minimumTier || maximumUnlockedTier > MAX_TIERS
                    || maximumAvailableTier < minimumTier || maximumAvailableTier > MAX_TIERS
                    || visibleTierCount < minimumTier
                    || selectedTier < minimumTier || selectedTier > visibleTierCount
                    || mapId < 1 || deathTarget < 1 || timeLimitSeconds < 1
                    || timeLimitSeconds > 86_400 || affixCount < 0
                    || affixCount > 10
                    || selectedMode < MODE_NORMAL || selectedMode > MODE_ENHANCED
                    || (modeMask & MODE_MASK) == 0
                    || (modeMask & (1 << selectedMode)) == 0) {
                throw new IllegalArgumentException("invalid rift entry status packet");
            }
            Status status = new Status(minimumTier, maximumUnlockedTier,
                    maximumAvailableTier, selectedTier, mapId, deathTarget,
                    timeLimitSeconds, affixCount, selectedMode, modeMask);
            if (root == null) {
                testStatus = status;
            } else {
                synchronized (STATES) {
                    STATES.put(root, status);
                }
                RiftEntryPanel.open(root);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return true;
    }

    public static Status status(Object root) {
        if (root == null) {
            return testStatus;
        }
        synchronized (STATES) {
            return (Status) STATES.get(root);
        }
    }

    public static void enter(Object root, int tier, int mode) {
        Status status = status(root);
        // Requests outside the stored range, or for a mode the status does not allow, are dropped
        // silently. A null root never sends, even though status(null) returns the test status.
        if (root == null || status == null || tier < status.minimumTier
                || tier > status.maximumVisibleTier() || mode < MODE_NORMAL
                || mode > MODE_ENHANCED || (status.modeMask & (1 << mode)) == 0) {
            return;
        }
        // The payload is null; the tier and mode travel only in the opcode.
        PetClient.sendPacket(root, entryOpcodeForModeTier(mode, tier), null);
    }

    public static void enter(Object root, int tier) {
        enter(root, tier, MODE_ENHANCED);
    }

    /**
     * Maps tiers 1..100 onto 3700..3799 (for example, tier 5 gives 3704); any other tier gives -1.
     */
    public static int entryOpcodeForTier(int tier) {
        if (tier < 1 || tier > MAX_TIERS) {
            return -1;
        }
        return ENTER_OPCODE_BASE + tier - 1;
    }

    /**
     * Normal mode uses the 3600 block and enhanced the 3700 block, so tier 10 becomes 3609 or
     * 3709. An unknown mode or a tier outside 1..100 yields -1.
     */
    public static int entryOpcodeForModeTier(int mode, int tier) {
        if (tier < 1 || tier > MAX_TIERS) {
            return -1;
        }
        if (mode == MODE_NORMAL) {
            return NORMAL_ENTER_OPCODE_BASE + tier - 1;
        }
        if (mode == MODE_ENHANCED) {
            return ENTER_OPCODE_BASE + tier - 1;
        }
        return -1;
    }

    /**
     * Clamps the lower of the two maximums into 0..100; for example, unlocked 12 and available 8
     * give 8.
     */
    public static int visibleTierCount(int maximumUnlockedTier,
            int maximumAvailableTier) {
        return Math.max(0, Math.min(MAX_TIERS, Math.min(maximumUnlockedTier,
                maximumAvailableTier)));
    }

    public static final class Status {
        public final int minimumTier;
        public final int maximumUnlockedTier;
        public final int maximumAvailableTier;
        public final int selectedTier;
        public final int mapId;
        public final int targetDeathCount;
        public final int challengeSeconds;
        public final int affixCount;
        public final int selectedMode;
        public final int modeMask;

        Status(int minimumTier, int maximumUnlockedTier,
                int maximumAvailableTier, int selectedTier, int mapId,
                int targetDeathCount, int challengeSeconds, int affixCount,
                int selectedMode, int modeMask) {
            this.minimumTier = minimumTier;
            this.maximumUnlockedTier = maximumUnlockedTier;
            this.maximumAvailableTier = maximumAvailableTier;
            this.selectedTier = selectedTier;
            this.mapId = mapId;
            this.targetDeathCount = targetDeathCount;
            this.challengeSeconds = challengeSeconds;
            this.affixCount = affixCount;
            this.selectedMode = selectedMode;
            this.modeMask = modeMask;
        }

        /**
         * Unlike visibleTierCount this does not clamp to 100, but handle already rejects stored
         * maximums above 100.
         */
        public int maximumVisibleTier() {
            return Math.min(maximumUnlockedTier, maximumAvailableTier);
        }
    }
}
