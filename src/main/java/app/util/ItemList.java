package app.util;

public interface ItemList {
    /**
     * ObjectList takes contains as an append that always returns true, not a membership test.
     */
    Object[] toArray(Object[] array);

    boolean contains(Object o);

    int size();
    boolean equals(Object other);
}
