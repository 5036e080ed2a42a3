/*
 * run() launches MainActivity with the permissions from "grant". For each listed call it turns the
 * JSON args into plain maps and lists, sends them, waits for the reply and prints it. After each
 * call it plays Android's part for services: a started service is created once per class and given
 * each start intent in turn, and a stopped one is destroyed. A service therefore lives across
 * calls until the app stops it, as on a device.
 */
package ru.renratro.app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import ru.renratro.app.MainActivity;
import ru.renratro.app.Reply;
import unnamed.ShadowPdfPage;
import unnamed.ShadowPdfRenderer;
import unnamed.ShadowPrintManager;
import unnamed.ShadowPrintWebView;

/**
 * Plays the Flutter UI's part: launches MainActivity, sends the calls of the system property
 * "calls" (a JSON list of {"method", "args"}) on the app's channel, starts and stops the services
 * that the app asks Android for, as Android would, and prints each reply. The system property
 * "grant" lists permissions the device has already granted, comma-separated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfPage.class, ShadowPrintWebView.class, ShadowPrintManager.class})
public class UiExample {
    // One controller per service class name, so repeated starts reach the same instance; an entry
    // is removed when its service is stopped.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Start ids count up across all services, the first being 1.
    private int startId;

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ShadowApplication android = shadowOf(application);
        String grant = System.getProperty("grant", "");
        // Names are split on commas and not trimmed, so they must be written without spaces.
        if (!grant.isEmpty()) android.grantPermissions(grant.split(","));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int index = 0; index < calls.length(); index++) {
            JSONObject call = calls.getJSONObject(index);
            // optJSONObject gives null when args is absent or not an object, and the call is then
            // sent with null arguments.
            JSONObject args = call.optJSONObject("args");
            @SuppressWarnings("unchecked")
            Map<String, Object> arguments = args == null ? null : (Map<String, Object>) plain(args);
            // await() lets replies posted from worker threads arrive before the reply is printed.
            Reply reply = Reply.send(activity, call.getString("method"), arguments).await();
            System.out.println(call.getString("method") + " -> " + reply);
            // Services are run after each reply, so the next call sees what they did.
            runServices(android);
        }
    }

    private void runServices(ShadowApplication android) throws ClassNotFoundException {
        Intent intent;
        // Starts are handled before stops, so a service both started and stopped since the last
        // call is created, run and then destroyed.
        while ((intent = android.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // The class comes from the intent's component; asSubclass throws
                // ClassCastException if it is not a Service.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            // withIntent makes a reused controller deliver this start's intent rather than the one
            // it was built with.
            service.withIntent(intent).startCommand(0, ++startId);
            System.out.println("  (Android started " + name + ", action " + intent.getAction() + ")");
        }
        while ((intent = android.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            // A stop for a service never started here is ignored.
            if (service != null) service.destroy();
        }
    }

    // Converts org.json values recursively: objects become HashMaps and arrays become ArrayLists.
    // For example, {"a":[1,null]} becomes a map from a to the list [1, null].
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject object) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) list.add(plain(array.get(index)));
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
