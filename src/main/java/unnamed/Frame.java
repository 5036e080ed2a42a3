/*
 * Declares an empty final type that has no fields or methods.
 */
package unnamed;

public final class Frame {
}
