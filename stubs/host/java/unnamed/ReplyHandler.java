/*
 * Stand-in for the Flutter embedding's reply to a message sent to the Dart side.
 */
package unnamed;

public interface ReplyHandler {
    void onMessage(Object reply);
}
