/*
 * Wraps the given type URL in a new TypeIdentifier on each call.
 */
package unnamed;

public final class TypeIdentifiers {
    public static TypeIdentifier fromTypeUrl(String typeUrl) {
        return new TypeIdentifier(typeUrl);
    }
}
