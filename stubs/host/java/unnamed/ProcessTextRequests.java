/*
 * Stand-in for the Flutter embedding's process-text plugin: the callers waiting for a
 * PROCESS_TEXT activity result, by request code.
 */
package unnamed;

import java.util.HashMap;

public final class ProcessTextRequests {
    public final HashMap<Integer, ResultCallback> pendingResults = new HashMap<>();
}
