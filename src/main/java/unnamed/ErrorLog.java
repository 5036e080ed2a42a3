package unnamed;

import android.util.Log;

/**
 * Reports a failed check by logging its message; the caller then answers false, null or 0, or
 * shows nothing.
 */
public final class ErrorLog {
    private static final String TAG = "Renratro";

    public static void fail(String message) {
        Log.e(TAG, message);
    }

    public static void reportSecurityError(String message) {
        Log.e(TAG, message);
    }

    public static void reportFailedRequirement(String message) {
        Log.e(TAG, message);
    }

    public static void reportMissing(String message) {
        Log.e(TAG, message);
    }
}
