/*
 * Hands the intent to Context.startForegroundService, so the started service must then call
 * startForeground.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

// API 26+ service start.
public final class Compat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
