/*
 * Stand-in for the Flutter embedding's callback that learns whether the Dart side handled a key
 * event.
 */
package unnamed;

public interface HandledCallback {
    void onHandled(boolean handled);
}
