/*
 * Stand-in for the Flutter embedding's method call handler.
 */
package unnamed;

public interface ChannelCallHandler {
    void onMethodCall(ChannelCall call, CallResult result);
}
