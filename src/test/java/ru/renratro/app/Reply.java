package ru.renratro.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.CallResult;
import unnamed.ChannelCall;

/** What the Dart side gets back for one call on the app's channel. */
public final class Reply implements CallResult {
    public boolean done;
    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    /** Sends method with the given key, value pairs on the app's channel, as the Dart UI does. */
    public static Reply call(MainActivity activity, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            arguments.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return send(activity, method, arguments);
    }

    public static Reply send(MainActivity activity, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        activity.messenger.invokeMethod(MainActivity.CHANNEL, new ChannelCall(method, arguments), reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** Waits up to 2 s for a reply that comes from another thread through the main looper. */
    public Reply await() throws InterruptedException {
        for (int wait = 0; wait < 100 && !done; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    @Override
    public void success(Object value) {
        done = true;
        this.value = value;
    }

    @Override
    public void error(String code, String message, Object details) {
        done = true;
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        done = true;
        notImplemented = true;
    }

    @Override
    public String toString() {
        if (!done) return "no reply yet";
        if (notImplemented) return "not implemented";
        return code != null ? "error " + code + ": " + message : "success " + value;
    }
}
