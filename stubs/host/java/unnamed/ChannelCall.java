/*
 * Stand-in for the Flutter embedding's method call: the method name and its map of arguments.
 */
package unnamed;

import java.util.Map;

public final class ChannelCall {
    public final String method;
    public final Map<?, ?> arguments;

    public ChannelCall(String method, Map<?, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // An absent argument, or a call without arguments, reads as null.
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
