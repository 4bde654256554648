/*
 * Maps Object or Target keys to Privilege values by delegating every operation to one Hashtable
 * and casting results back to Privilege.
 */
package netscape.security;

import java.util.Enumeration;
import java.util.Hashtable;

public class PrivilegeTable {

    /**
     * Hashtable synchronizes each call and throws NullPointerException on null keys or values, so
     * a get or put with null fails.
     */
    private Hashtable entries = new Hashtable();

    public PrivilegeTable() {}

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public Enumeration keys() {
        return entries.keys();
    }

    public Enumeration elements() {
        return entries.elements();
    }

    public Privilege get(Object key) {
        return (Privilege) entries.get(key);
    }

    /**
     * The Object cast selects get(Object), so Target and Object lookups read the same entries.
     */
    public Privilege get(Target target) {
        return get((Object) target);
    }

    public Privilege put(Object key, Privilege value) {
        return (Privilege) entries.put(key, value);
    }

    public Privilege put(Target key, Privilege value) {
        return (Privilege) entries.put(key, value);
    }

    public Privilege remove(Object key) {
        return (Privilege) entries.remove(key);
    }

    public Privilege remove(Target target) {
        return (Privilege) entries.remove(target);
    }

    public void clear() {
        entries.clear();
    }
}
