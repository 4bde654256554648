/*
 * Throttles role-entry requests. `begin` allows one only if 1500 ms have passed since the last
 * allowed request and logs each duplicate it rejects; `main` checks the edges of that window.
 */
package game;

public final class RoleEntryGuard {
    public static final String MARKER = "ANYING_ROLE_ENTRY_DOUBLE_CLICK_GUARD_V1";
    private static final long COOLDOWN_MILLIS = 1500L;
    /**
     * `Long.MIN_VALUE` means no request has been allowed yet, so the first one always passes.
     */
    private static long lastRequestAt = Long.MIN_VALUE;

    private RoleEntryGuard() {
    }

    public static synchronized boolean begin(String accountKey) {
        boolean allowed = beginAt(System.currentTimeMillis());
        if (!allowed) {
            ClientDiagnostics.info("role-entry duplicate suppressed");
        }
        return allowed;
    }

    /**
     * Rejected calls leave `lastRequestAt` alone, so the window counts from the last allowed
     * request. With the last at 1000, 2499 is rejected (1499 < 1500) and 2500 passes. A time
     * earlier than the stored one, such as a clock set back, is allowed and replaces it.
     */
    public static synchronized boolean beginAt(long now) {
        if (lastRequestAt != Long.MIN_VALUE
                && now >= lastRequestAt
                && now - lastRequestAt < COOLDOWN_MILLIS) {
            return false;
        }
        lastRequestAt = now;
        return true;
    }

    public static synchronized void resetForTest() {
        lastRequestAt = Long.MIN_VALUE;
    }

    public static void main(String[] args) {
        resetForTest();
        if (!beginAt(1000L)
                || beginAt(1001L)
                || beginAt(2499L)
                || !beginAt(2500L)) {
            throw new AssertionError("role-entry cooldown contract");
        }
        System.out.println("ROLE_ENTRY_CLIENT_OK");
    }
}
