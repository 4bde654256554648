/*
 * Checks ClientDiagnostics.safeInstanceId: a null input yields an empty string, and a 55-character
 * id is cut to exactly 48 characters.
 */
package meltebex;

import game.ClientDiagnostics;

public final class ClientMultiInstanceTest {
    public static void main(String[] args) {
        require("".equals(ClientDiagnostics.safeInstanceId("")), "instance id sanitization");
        require(ClientDiagnostics.safeInstanceId(null).length() == 0, "null instance id");
        // The input is "1234567890" five times plus "12345", which is 55 characters, so the 48
        // limit must truncate it.
        require(ClientDiagnostics.safeInstanceId("1234567890123456789012345678901234567890123456789012345").length() == 48,
                "instance id length bound");
        System.out.println("client multi-instance diagnostics OK");
    }

    /**
     * Thrown explicitly, so the check does not depend on the -ea flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
