package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import ru.renratro.app.RestTimerReceiver;
import ru.renratro.app.RestTimerService;

/**
 * Undoes what RestTimerService leaves behind: its deadline alarm and its raise of the alarm
 * volume.
 */
public final class RestTimerHelper {
    /**
     * The same broadcast that RestTimerService arms: receiver, request code REST_NOTIFICATION_ID
     * and flags match, so this cancels it.
     */
    public static void cancelDeadlineAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getBroadcast(
            context,
            RestTimerService.REST_NOTIFICATION_ID,
            new Intent(context, RestTimerReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        ));
    }

    /**
     * Puts the alarm stream back to "volumeBefore" only while it still stands at "volumeApplied",
     * so a level that someone changed meanwhile is kept; both keys are forgotten either way.
     */
    public static void restoreAlarmVolume(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("renratro-rest", Context.MODE_PRIVATE);
        if (!preferences.contains("volumeApplied")) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == preferences.getInt("volumeApplied", 0)) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, preferences.getInt("volumeBefore", 0), 0);
        }
        preferences.edit().remove("volumeBefore").remove("volumeApplied").commit();
    }
}
