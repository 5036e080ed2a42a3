package unnamed;

// A serialized key format, kept as its bytes.
public final class SerializedValue {
    public final byte[] bytes;

    public SerializedValue(byte[] bytes) {
        this.bytes = bytes;
    }
}
