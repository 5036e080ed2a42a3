/*
 * Stand-in for the Flutter embedding's reply to one call: a success value or an error.
 */
package unnamed;

public interface ResultCallback {
    void success(Object value);

    void error(String code, String message, Object details);

    // The process-text result arrives through onResult and answers as a success.
    default void onResult(Object value) {
        success(value);
    }
}
