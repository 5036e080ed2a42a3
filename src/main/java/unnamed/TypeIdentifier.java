/*
 * Holds one type URL string, set once when it is constructed.
 */
package unnamed;

public final class TypeIdentifier {
    public final String typeUrl;

    public TypeIdentifier(String typeUrl) {
        this.typeUrl = typeUrl;
    }
}
