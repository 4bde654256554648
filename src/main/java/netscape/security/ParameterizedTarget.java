/*
 * Extends UserTarget so that privilege calls pass a parameter through to the shared
 * PrivilegeManager; its enable and check methods return null rather than a Privilege.
 */
package netscape.security;

public class ParameterizedTarget extends UserTarget {

    protected ParameterizedTarget() {}

    public ParameterizedTarget(String name, Principal principal, String risk, String riskColor, String description, String helpUrl) {
        super(name, principal, risk, riskColor, description, helpUrl);
    }

    public String getDetailedInfo(Object param) {
        return null;
    }

    @Override
    public Privilege enablePrivilege(Principal principal, Object param) {
        PrivilegeManager.getPrivilegeManager().enablePrivilege(this, principal, param);
        return null;
    }

    @Override
    public Privilege checkPrivilegeEnabled(Principal[] principals, Object param) {
        // The principals array is not forwarded; only this target and param reach the manager.
        PrivilegeManager.getPrivilegeManager().checkPrivilegeEnabled(this, param);
        return null;
    }
}
