package unnamed;

// An array map's storage: keys at even slots of array, each value at the odd slot after its key.
public final class ArrayMapStorage {
    public Object[] array;
    public int size;

    public ArrayMapStorage(Object... keysAndValues) {
        array = keysAndValues;
        size = keysAndValues.length / 2;
    }
}
