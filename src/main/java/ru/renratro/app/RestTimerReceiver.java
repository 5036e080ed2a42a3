/*
 * Receives the rest deadline broadcast that RestTimerService schedules and restarts that service
 * with action "deadline". A missing "end" preference means the timer was cleared or already fired,
 * because fireAlarm removes it, so the broadcast is dropped.
 */
package ru.renratro.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import unnamed.NotificationHelper;

public final class RestTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("renratro-rest", Context.MODE_PRIVATE);
        if (preferences.getLong("end", 0) == 0) {
            return;
        }
        try {
            Intent serviceIntent = new Intent(context, RestTimerService.class)
                .setAction("deadline");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationHelper.startDeadlineService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (RuntimeException error) {
            // A refused or failed service start is only logged by exception class and does not
            // crash the receiver.
            Log.w("RenratroTimer", "Deadline service unavailable: " + error.getClass().getSimpleName());
        }
    }
}
