/*
 * Computes a pet's display score from a base quality score and a fixed tier value for each skill
 * id. adjustQualityScore scales or boosts the base for specific template ids, skill maps one id to
 * a tier, and displayScore divides the base by 100 and adds the summed skill tiers.
 */
package game;

/**
 * Pet score calculation from the quality template and skill tiers.
 */
public final class PetScore {
    public static final String MARKER = "ANYING_PET_SKILL_TIER_SCORE_V3";
    public static final int LOW = 100;
    public static final int NORMAL = 200;
    public static final int ENHANCED = 400;
    public static final int CORE = 600;
    public static final int TOP = 1000;
    public static final int DIVINE_FIRST = 60000201;
    public static final int DIVINE_LAST = 60000206;
    private PetScore() {}

    public static int adjustQualityScore(int templateId, int score) {
        if (templateId == 60000207 || templateId == 60000208) {
            // Uses long arithmetic before dividing, so large scores do not overflow. For example,
            // 1000 becomes 700.
            return (int) (score * 70L / 100L);
        }
        if (templateId >= DIVINE_FIRST && templateId <= DIVINE_LAST) {
            return score + 100000;
        }
        return score;
    }

    public static int skill(int skillId) {
        if (skillId == 0) {
            return 0;
        }
        // Order matters. Ids listed for TOP below also fall in the 99000301 to 99000327 ENHANCED
        // range, so they must be checked first. 99000309 scores 1000, not 400.
        if (skillId == 99000601 || skillId == 99000602 || skillId == 99000104 || skillId == 99000112
                || skillId == 99000113 || skillId == 99000114 || skillId == 99000220
                || skillId == 99000221 || skillId == 99000222 || skillId == 99000224) {
            return LOW;
        }
        if (skillId == 99000109 || skillId == 99000110 || skillId == 99000111
                || skillId == 99000215 || skillId == 99000216 || skillId == 99000217
                || skillId == 99000218) {
            return CORE;
        }
        if (skillId == 99000309 || skillId == 99000310 || skillId == 99000311
                || skillId == 99000315 || skillId == 99000316 || skillId == 99000317
                || skillId == 99000318 || skillId == 99000325
                || skillId == 99000401 || skillId == 95030301
                || skillId == 95030401 || skillId == 95030501) {
            return TOP;
        }
        // Any nonzero id not listed in an earlier branch or here gets NORMAL, 200.
        if ((skillId >= 99000301 && skillId <= 99000327)
                || skillId == 99000402 || skillId == 99000502
                || skillId == 99000504 || skillId == 99000225) {
            return ENHANCED;
        }
        return NORMAL;
    }

    public static int skills(int[] skillIds) {
        int score = 0;
        // A null array scores 0, and zero ids add nothing.
        if (skillIds != null) {
            for (int i = 0; i < skillIds.length; i++) score += skill(skillIds[i]);
        }
        return score;
    }

    /**
     * The base uses integer division. For a base of 12345 and skills {0, 99000601, 99000309}, the
     * result is 123 + 0 + 100 + 1000 = 1223.
     */
    public static int displayScore(int baseScore, int[] skillIds) {
        return baseScore / 100 + skills(skillIds);
    }
}
