/*
 * Stand-in for Netscape's capabilities API (netscape.security), a browser host that can't be had.
 * Outside a browser there is no privilege manager to ask: enabling a privilege is refused with a
 * SecurityException and a check always fails, as with no grant.
 */
package netscape.security;

public class PrivilegeManager {

    private static final PrivilegeManager MANAGER = new PrivilegeManager();

    public static PrivilegeManager getPrivilegeManager() {
        return MANAGER;
    }

    public void enablePrivilege(Target target, Principal principal, Object param) {
        throw new SecurityException("no privilege manager outside a browser: " + target);
    }

    public void checkPrivilegeEnabled(Target target, Object param) {
        throw new SecurityException("privilege not enabled: " + target);
    }
}
