package game;

/**
 * The enhancement level of equipment, read from the item name: "长剑+12" is level 12. The
 * quality border's glow tiers (10, 20, 30) are taken from it.
 */
public final class EquipmentEnhancementClient {

    /** The highest level shown. */
    public static final int MAX_LEVEL = 30;

    private EquipmentEnhancementClient() {
    }

    /**
     * The number after the last '+' of the name, at most MAX_LEVEL; 0 when the name has no such
     * suffix or the suffix is not a number. A very long number still counts as MAX_LEVEL.
     */
    public static int level(String name) {
        if (name == null) {
            return 0;
        }
        int plus = name.lastIndexOf('+');
        if (plus < 0 || plus == name.length() - 1) {
            return 0;
        }
        int level = 0;
        for (int i = plus + 1; i < name.length(); ++i) {
            char c = name.charAt(i);
            if (c < '0' || c > '9') {
                return 0;
            }
            level = Math.min(MAX_LEVEL, level * 10 + (c - '0'));
        }
        return level;
    }
}
