/*
 * Subclasses Target, passing constructor metadata straight to it; enablePrivilege repeats Target's
 * delegation to the PrivilegeManager and returns null.
 */
package netscape.security;

public class UserTarget extends Target {

    /**
     * Calls Target's protected no-arg constructor, so all metadata stays null.
     */
    public UserTarget() {}

    public UserTarget(String name, Principal principal, String risk, String riskColor, String description, String helpUrl) {
        super(name, principal, risk, riskColor, description, helpUrl);
    }

    public UserTarget(String name, Principal principal, String risk, String riskColor, String description, String helpUrl, Target[] includes) {
        super(name, principal, risk, riskColor, description, helpUrl, includes);
    }

    public Privilege enablePrivilege(Principal principal, Object param) {
        PrivilegeManager.getPrivilegeManager().enablePrivilege(this, principal, param);
        return null;
    }
}
