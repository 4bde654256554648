/*
 * Hash map with chaining through HashEntry, choosing a bucket by Math.abs(hashCode) modulo the
 * array length. put ignores null keys or values and returns null for them; otherwise it returns
 * the value it stored, whether it inserted or replaced. Before each put it grows the bucket array
 * once size*100/loadFactor reaches its length, rehashing by putting every old entry again. equals
 * always returns false.
 */
package app.util;

public final class Table {

    public final Object put(Object key, Object value) {
        if(key == null || value == null)
            return null;
        int fill;
        // Example with defaults: at size 75, fill is 7500/75 = 100, reaching 100 buckets, so the
        // new capacity is 10000/75 = 133; this check runs before knowing whether the key is new.
        if((fill = (size * 100) / loadFactor) >= buckets.length) {
            int newCapacity = fill * 100 / loadFactor;
            HashEntry oldBuckets[] = buckets;
            // allocate resets size to 0, so the re-puts below count the entries again.
            allocate(newCapacity);
            for(int i = 0; i < oldBuckets.length; i++) {
                for(HashEntry old = oldBuckets[i]; old != null; old = old.next)
                    put(old.key, old.value);

            }

        }
        int index = Math.abs(key.hashCode()) % buckets.length;
        HashEntry entry;
        if((entry = buckets[index]) == null) {
            HashEntry created;
            (created = new HashEntry(this, key, value)).key = key;
            created.value = value;
            buckets[index] = created;
            size++;
            return value;
        }
        // A matching head is replaced in place; otherwise the chain is walked, replacing on a
        // match or appending a new entry at its tail.
        if(entry.key.equals(key)) {
            entry.value = value;
            return value;
        }
        for(; entry != null; entry = entry.next) {
            if(entry.key.equals(key)) {
                entry.value = value;
                return value;
            }
            if(entry.next == null) {
                entry.next = new HashEntry(this, key, value);
                size++;
                return value;
            }
        }

        return null;
    }

    public final Object get(Object key) {
        if(key == null)
            return null;
        int i = Math.abs(key.hashCode()) % buckets.length;
        for(HashEntry hashentry = buckets[i]; hashentry != null; hashentry = hashentry.next)
            if(hashentry.key.equals(key))
                return hashentry.value;

        return null;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append((new StringBuilder()).append(getClass().getName()).append("{").toString());
        for(int i = 0; i < buckets.length; i++) {
            HashEntry hashentry;
            if((hashentry = buckets[i]) != null) {
                sb.append((new StringBuilder()).append(hashentry.key).append("=").append(hashentry.value).append(";").toString());
                for(hashentry = hashentry.next; hashentry != null; hashentry = hashentry.next)
                    sb.append((new StringBuilder()).append(hashentry.key).append("=").append(hashentry.value).append(";").toString());

            }
        }

        // Replaces the last ';' with '}'; an empty table replaces '{', giving "app.util.Table}".
        sb.setCharAt(sb.length() - 1, '}');
        return sb.toString();
    }

    public Table() {
    	this(100);
    }
    public Table(int initialCapacity) {
    	this(initialCapacity, 75);
    }
    /**
     * The loadFactor argument is not stored; the field keeps 75.
     */
    private Table(int initialCapacity, int loadFactor) {
        allocate(initialCapacity);
    }

    private void allocate(int capacity) {
        buckets = new HashEntry[capacity];
        size = 0;
    }

    public final boolean containsKey(Object key) {
        // Unlike get, a null key is not checked, so hashCode throws NullPointerException.
        int i = Math.abs(key.hashCode()) % buckets.length;
        HashEntry hashentry = buckets[i];
        if(hashentry == null)
            return false;
        if(hashentry.key.equals(key))
            return true;
        for(hashentry = hashentry.next; hashentry != null; hashentry = hashentry.next)
            if(hashentry.key.equals(key))
                return true;

        return false;
    }

    public final boolean equals(Object other) {
        return false;
    }

    private int loadFactor = 75;
    private int size;

    private HashEntry buckets[];
}
