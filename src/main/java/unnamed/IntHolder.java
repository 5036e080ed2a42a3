package unnamed;

// A page counter that several listeners share.
public final class IntHolder {
    public int value;
}
