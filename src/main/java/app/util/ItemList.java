package app.util;

public interface ItemList {
    /**
     * add appends and always returns true.
     */
    Object[] toArray(Object[] array);

    boolean add(Object o);

    int size();
    boolean equals(Object other);
}
