package unnamed;

// How a key's output is prefixed; only RAW outputs carry no key id.
public enum PrefixType {
    TINK, LEGACY, RAW, CRUNCHY
}
