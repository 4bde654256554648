/*
 * Growable array list of non-null objects. add appends and grows the array when full; removeAt
 * fills the gap with the last item, so order is not kept. remove finds items by identity, while
 * equals compares them with equals. get returns null out of range instead of throwing.
 */
package app.util;

public final class ObjectList implements ItemList {

    public final Object[] toArray(Object array[]) {
        // Copies array.length slots from the start, ignoring count, so the target may not be
        // longer than the backing array.
        System.arraycopy(items, 0, array, 0, array.length);
        return array;
    }

    public final Object get(int i) {
        if(i < 0 || i >= count) {
            return null;
        } else {
            return items[i];
        }
    }

    public final Object set(int i, Object item) {
        // The index is checked only by the backing array, not against count.
        Object previous = items[i];
        items[i] = item;
        return previous;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer((new StringBuilder()).append(getClass().getName()).append("[").toString());
        for(int i = 0; i < count; i++)
            sb.append((new StringBuilder()).append(items[i].toString()).append(',').toString());

        // Turns the trailing comma into ']'; with no items it replaces '[' instead, giving
        // "app.util.ObjectList]".
        sb.setCharAt(sb.length() - 1, ']');
        return sb.toString();
    }

    public ObjectList() {
    	this(2);
    }

    // appends the item, growing the array when full
    public final boolean add(Object item) {
        if(item == null)
            throw new NullPointerException("item is null");
        if(items.length < count + 1) {
            Object grown[];
            // Example: count 2 in a 2-slot array grows to (2+1)*3/2 = 4 slots.
            System.arraycopy(items, 0, grown = new Object[(count + 1) * 3 / 2], 0, count);
            items = grown;
        }
        items[count++] = item;
        return true;

    }

    public ObjectList(int initialCapacity) {
        super();
        items = new Object[initialCapacity];
        count = 0;
    }

    public final int size() {
        return count;
    }

    public final boolean equals(Object obj) {
        if(!(obj instanceof ObjectList)) {
            return false;
        } else {
            ObjectList other = (ObjectList)obj;
            if(!(other.count == count)) {
            	return false;
            } else {
                for(int i = 0; i < count; i++)
	                if(!items[i].equals(other.items[i]))
	                    return false;

                return true;
            }
        }

    }

    public final void clear() {
        // Used slots are nulled so the array drops its references; capacity is kept.
        for(int i = 0; i < count; i++)
            items[i] = null;

        count = 0;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    public final boolean remove(Object item) {
        int i = indexOf(item);
        // A missing item gives -1 and removeAt(-1) returns null, hence false.
        Object removed = removeAt(i);
        if(removed == null)
            return false;
        else
            return true;
    }

    private int indexOf(Object item) {
        for(int i = 0; i < count; i++)
            if(items[i] == item)
                return i;

        return -1;
    }

    // removes by moving the last item into the freed slot
    public final Object removeAt(int i) {
        if(i < 0 || i >= count) {
            return null;
        } else {
            Object removed = items[i];
            // Example: removing index 1 from [a, b, c] leaves [a, c].
            items[i] = items[count - 1];
            items[count - 1] = null;
            count--;
            return removed;
        }
    }

    private Object items[];

    private int count;
}
