/*
 * Chain node for Table, holding a key, a value and the next entry.
 */
package app.util;

final class HashEntry {

    Object key;
    Object value;
    HashEntry next;

    HashEntry(Table hashtable, Object key, Object value) {
    	hashtable.getClass();
        this.key = key;
        this.value = value;
    }
}
