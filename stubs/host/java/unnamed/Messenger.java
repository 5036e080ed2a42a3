/*
 * Stand-in for the Flutter engine's binary messenger: keeps one handler per channel name and
 * delivers a method call from the Dart side to it; a channel with no handler answers
 * notImplemented, as the engine does.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class Messenger {
    private final Map<String, ChannelCallHandler> handlers = new HashMap<>();

    public void setMethodCallHandler(String channel, ChannelCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void invokeMethod(String channel, ChannelCall call, CallResult result) {
        ChannelCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
