package app.util;

import java.util.HashSet;

/**
 * A set of names, such as the archives a loader has read.
 */
public final class StringSet {

    /**
     * A name added twice is held once.
     */
    private final HashSet names = new HashSet();

    public final void add(String name) {
        this.names.add(name);
    }

    public final boolean contains(String name) {
        return this.names.contains(name);
    }
}
