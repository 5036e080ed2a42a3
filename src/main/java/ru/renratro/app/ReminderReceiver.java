/*
 * Posts reminder notifications when an alarm broadcast carries a reminder id, and rebuilds every
 * schedule after boot or a clock or time-zone change. Reminders are read from ReminderStore as a
 * JSON array. Each entry whose id matches gets a notification keyed by id.hashCode() and is then
 * scheduled again one minute later. Malformed JSON is rethrown unchecked, so the broadcast fails
 * instead of being skipped quietly.
 */
package ru.renratro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NotificationHelper;
import unnamed.ReminderStore;

public final class ReminderReceiver extends BroadcastReceiver {
    public static final int INIT_MARKER = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // These system broadcasts carry no id, so they are handled before the id lookup and only
        // trigger rescheduling.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
            || Intent.ACTION_TIME_CHANGED.equals(intent.getAction())
            || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            ReminderStore.rescheduleAll(context);
            return;
        }
        String id = intent.getStringExtra("id");
        if (id == null) {
            return;
        }
        try {
            JSONArray reminders = ReminderStore.loadReminders(context);
            // The loop does not stop at the first match, so entries sharing an id each post and
            // reschedule.
            for (int index = 0; index < reminders.length(); index++) {
                JSONObject reminder = reminders.getJSONObject(index);
                if (id.equals(reminder.getString("id"))) {
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationHelper.prepareChannel();
                        manager.createNotificationChannel(NotificationHelper.reminderChannel());
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );
                    Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? NotificationHelper.reminderBuilder(context)
                        : new Notification.Builder(context))
                        .setSmallIcon(R.drawable.renratro_icon)
                        .setContentTitle("RENRATRO · " + reminder.getString("time"))
                        .setContentText(reminder.getString("title"))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PRIVATE)
                        .build();
                    try {
                        // Keying by the id's hash means a repeat firing replaces that reminder's
                        // earlier notification instead of stacking a new one; two different ids
                        // with the same hash would also replace each other.
                        manager.notify(id.hashCode(), notification);
                    } catch (SecurityException error) {
                        // Posting fails when notifications are not permitted.
                    }
                    // Passes now + 60,000 ms, so every firing re-arms the same reminder one minute
                    // out.
                    ReminderStore.scheduleReminder(
                        context,
                        reminder,
                        System.currentTimeMillis() + 60_000L
                    );
                }
            }
        } catch (JSONException error) {
            // Written as a throw so the compiler treats this branch as ending; rethrow itself
            // never returns.
            throw rethrow(error);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
