/*
 * Describes a target for privilege checks, carrying display metadata (risk, risk color,
 * description, help URL). Privilege checks and enables go to the manager returned by
 * PrivilegeManager.getPrivilegeManager. Every constructor chains to the seven-argument one, which
 * keeps only the four metadata strings. The static findTarget methods build a new Target or return
 * their argument. The privilege methods return null after delegating.
 */
package netscape.security;

public class Target {
    private String risk = null;
    private String riskColor = null;
    private String description = null;
    private String helpUrl = null;

    /**
     * Leaves all metadata null; UserTarget's no-arg constructor reaches this one implicitly.
     */
    protected Target() {
        this(null, null, null, null, null, null, null);
    }

    public Target(String name, Principal principal) {
        this(name, principal, null, null, null, null, null);
    }

    public Target(String name) {
        this(name, null, null, null, null, null, null);
    }

    public Target(String name, Principal principal, Target[] targets) {
        this(name, principal, null, null, null, null, targets);
    }

    public Target(String name, Principal principal, String risk, String riskColor, String description, String helpUrl) {
        this(name, principal, risk, riskColor, description, helpUrl, null);
    }

    /**
     * Name, principal and includes are accepted but not stored, and equals is not overridden, so
     * two targets built with the same name are still distinct keys.
     */
    public Target(String name, Principal principal, String risk, String riskColor, String description, String helpUrl, Target[] includes) {
        this.risk = risk;
        this.riskColor = riskColor;
        this.description = description;
        this.helpUrl = helpUrl;
    }

    public final Target registerTarget() {
        return this;
    }

    /**
     * Builds a new Target on each call, so two lookups of one name give objects that differ as
     * Hashtable keys.
     */
    public static Target findTarget(String name) {
        return new Target(name);
    }

    public static Target findTarget(String name, Principal principal) {
        return new Target(name, principal);
    }

    public static Target findTarget(Target target) {
        return target;
    }

    public Privilege checkPrivilegeEnabled(Principal[] principals, Object param) {
        PrivilegeManager.getPrivilegeManager().checkPrivilegeEnabled(this, param);
        return null;
    }

    public Privilege checkPrivilegeEnabled(Principal[] principals) {
        return checkPrivilegeEnabled(principals, null);
    }

    /**
     * The principal is not passed on; the manager sees only this target and param.
     */
    public Privilege checkPrivilegeEnabled(Principal principal, Object param) {
        PrivilegeManager.getPrivilegeManager().checkPrivilegeEnabled(this, param);
        return null;
    }

    public Privilege enablePrivilege(Principal principal, Object param) {
        PrivilegeManager.getPrivilegeManager().enablePrivilege(this, principal, param);
        return null;
    }

    public String getRisk() {
        return risk;
    }

    public String getRiskColor() {
        return riskColor;
    }

    public String getDescription() {
        return description;
    }

    public static Target getTargetFromDescription(String description) {
        return null;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getDetailedInfo(Object param) {
        return null;
    }
}
