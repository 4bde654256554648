/*
 * Singly linked node holding a value; toString delegates to it.
 */
package app.util;

public final class Link {

    public final String toString() {
        return value.toString();
    }

    Link(LinkList owner) {
        owner.getClass();
    }

    Object value;
    Link next;
}
