package unnamed;

import android.util.Log;

public final class ErrorHandling {
    // Reports a task that failed; the caller goes on with the next one.
    public static void handleException(EmptyContext context, Throwable error) {
        Log.e("TaskDrain", "Task failed", error);
    }
}
