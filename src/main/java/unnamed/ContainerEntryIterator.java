/*
 * Walks a collection's entries by index. Each call to next returns the iterator itself as the
 * current entry, so getKey and getValue read slot 0 or slot 1 of the live collection at that index
 * through getEntry. The valid flag is set by next and cleared by remove. While it is false, the
 * entry methods report through ErrorLog.fail instead of reading. After remove, both index and last
 * step back, so the next call to next reads the same index again.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

// Iterator over a collection's entries that is itself the current Map.Entry.
public final class ContainerEntryIterator implements Iterator, Map.Entry {

    public final ArrayCollections collection;
    /**
     * True only between a call to next and the following remove. The entry methods check it before
     * touching the collection.
     */
    public boolean valid;
    /**
     * This is the index of the last entry, fixed to size - 1 when the iterator is built. Size
     * changes made outside this iterator are never seen here. An empty collection gives -1, so
     * hasNext is false at once.
     */
    public int last;
    /**
     * This starts at -1, so the first call to next moves it to 0.
     */
    public int index;

    public ContainerEntryIterator(ArrayCollections collection) {
        this.collection = collection;
        valid = false;
        last = collection.size() - 1;
        index = -1;
    }

    public boolean equals(Object o) {
        if (valid) {
            if (!(o instanceof Map.Entry)) return false;
            Map.Entry e = (Map.Entry)o;
            Object eK = e.getKey(), rK = collection.getEntry(index, 0);
            if (!(eK==rK || eK != null && eK.equals(rK))) return false;
            Object eV = e.getValue(), rV = collection.getEntry(index, 1);
            return (eV==rV || eV != null && eV.equals(rV));
        }
        else ErrorLog.fail("This container does not support retaining Map.Entry objects");
        return false;
    }

    public Object getKey() {
        if (valid) return collection.getEntry(index, 0);
        else ErrorLog.fail("This container does not support retaining Map.Entry objects");
        return null;
    }

    public Object getValue() {
        if (valid) return collection.getEntry(index, 1);
        else ErrorLog.fail("This container does not support retaining Map.Entry objects");
        return null;
    }

    public boolean hasNext() { return index < last; }

    public int hashCode() {
        if (valid) {
            int hK = 0, hV = 0;
            Object o;
            if ((o = collection.getEntry(index, 0)) != null) hK = o.hashCode();
            if ((o = collection.getEntry(index, 1)) != null) hV = o.hashCode();
            // XOR of the two hash codes, with null counting as 0, as the Map.Entry contract
            // defines.
            return hK ^ hV;
        }
        else ErrorLog.fail("This container does not support retaining Map.Entry objects");
        return 0;
    }

    public Object next() {
        if (hasNext()) {
            index++;
            valid = true;
            return this;
        }
        throw new NoSuchElementException();
    }

    public void remove() {
        if (valid) {
            collection.removeAt(index);
            // After removeAt, stepping back means the following next lands on the same index
            // again. For example, removing at index 2 sets index to 1, and next then reads index
            // 2.
            index--;
            // The fixed bound shrinks by one to match the removed entry.
            last--;
            // This blocks a second remove, or any entry access, until next is called again.
            valid = false;
        }
        else throw new IllegalStateException();
    }

    public Object setValue(Object value) {
        if (valid) {
            // only the map-backed collection kind supports writing values;
            // values sit at the odd slots of the key/value array
            if (collection.kind == 0) {
                ArrayMapStorage map = (ArrayMapStorage)collection.owner;
                // Entry index i maps to slot 2i + 1. For example, entry 2 maps to slot 5.
                int idx = (index << 1) + 1;
                Object ret = map.array[idx];
                map.array[idx] = value;
                return ret;
            }
            else throw new UnsupportedOperationException("not a map");
        }
        else ErrorLog.fail("This container does not support retaining Map.Entry objects");
        return null;
    }

    public String toString() { return getKey() + "=" + getValue(); }

}
