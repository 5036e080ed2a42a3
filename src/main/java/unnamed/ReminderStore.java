package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.renratro.app.ReminderReceiver;

/**
 * Keeps the reminder events ({"id", "title", "time": "HH:mm"}) as a JSON array in preferences and
 * arms one alarm broadcast per event at its next local time, so each reminder repeats daily.
 */
public final class ReminderStore {
    private static final String PREFS_NAME = "renratro-reminders";
    private static final String KEY = "events";

    public static void save(Context context, JSONArray reminders) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY, reminders.toString()).commit();
        rescheduleAll(context);
    }

    public static JSONArray loadReminders(Context context) throws JSONException {
        return new JSONArray(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY, "[]"));
    }

    public static void rescheduleAll(Context context) {
        try {
            JSONArray reminders = loadReminders(context);
            for (int index = 0; index < reminders.length(); index++) {
                scheduleReminder(context, reminders.getJSONObject(index), System.currentTimeMillis());
            }
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Arms the broadcast for the first local "time" at or after fromMillis; request code
     * id.hashCode() lets a new schedule of the same id replace the old one.
     */
    public static void scheduleReminder(Context context, JSONObject reminder, long fromMillis) throws JSONException {
        String id = reminder.getString("id");
        String[] time = reminder.getString("time").split(":");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(fromMillis);
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        at.set(Calendar.MINUTE, Integer.parseInt(time[1]));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() < fromMillis) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            new Intent(context, ReminderReceiver.class).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without the exact-alarm permission (API 31+) the inexact while-idle alarm is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pendingIntent);
        }
    }
}
