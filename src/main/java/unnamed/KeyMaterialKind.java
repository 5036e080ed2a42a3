/*
 * Enumerates four kinds of key material: symmetric, private, public, remote.
 */
package unnamed;

public enum KeyMaterialKind {
    SYMMETRIC, ASYMMETRIC_PRIVATE, ASYMMETRIC_PUBLIC, REMOTE
}
