package game;

/** Keeps frame counts usable by replacing non-positive values with 1. */
public final class SpriteEffectGuard {
    private SpriteEffectGuard() {
    }

    /** Returns the value if it is positive, otherwise 1. */
    public static int positive(int value) {
        // For example 0 or -3 gives 1, and 7 stays 7.
        return value > 0 ? value : 1;
    }
}
