package unnamed;

/**
 * A collection view over an ArrayMapStorage. Kind 0 is the map's entry view, whose values can be
 * set; kind 1 is its key view, whose entries read the key as both key and value.
 */
public final class ArrayCollections {
    public final int kind;
    public final ArrayMapStorage owner;

    public ArrayCollections(int kind, ArrayMapStorage owner) {
        this.kind = kind;
        this.owner = owner;
    }

    public int size() {
        return owner.size;
    }

    // offset 0 reads the key, 1 the value.
    public Object getEntry(int index, int offset) {
        return owner.array[(index << 1) + (kind == 0 ? offset : 0)];
    }

    // Drops the pair and moves the later pairs down one place.
    public void removeAt(int index) {
        int slot = index << 1;
        System.arraycopy(owner.array, slot + 2, owner.array, slot, (owner.size << 1) - slot - 2);
        owner.size--;
        owner.array[owner.size << 1] = null;
        owner.array[(owner.size << 1) + 1] = null;
    }
}
