/*
 * Wraps String.contains; a null text or part throws NullPointerException.
 */
package unnamed;

public final class TextSearch {
    public static boolean contains(String text, String part) {
        return text.contains(part);
    }
}
