/*
 * Builds the three channels, each under its own fixed id, silences the timer channel, and gives
 * builders bound to those ids, plus thin API 26+ wrappers that start foreground services and give
 * up audio focus. A channel is made with timerChannel, reminderChannel or coachChannel, adjusted
 * with applyChannelSettings and applyChannelFlags, and only then registered, because Android
 * ignores sound and vibration changes made after a channel is created.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Notification channels and builders of the timer, reminders and coach transfer, one channel id
 * each, and the API 26+ calls of the timer.
 */
public final class NotificationHelper {
    /**
     * These ids tie posts to channels: on API 26+ a notification built for an id with no
     * registered channel is not shown.
     */
    public static final String TIMER_CHANNEL = "renratro-timer";
    public static final String REMINDER_CHANNEL = "renratro-reminders";
    public static final String COACH_CHANNEL = "renratro-coach";

    // Channels need no preparation before they are built.
    public static void prepareChannel() {
    }

    public static NotificationChannel timerChannel() {
        return new NotificationChannel(TIMER_CHANNEL, "Таймер отдыха", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel reminderChannel() {
        // Reminders get high importance, above the default-importance timer and the low-importance
        // coach channel.
        return new NotificationChannel(REMINDER_CHANNEL, "Напоминания", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel coachChannel() {
        return new NotificationChannel(COACH_CHANNEL, "Тренер", NotificationManager.IMPORTANCE_LOW);
    }

    // The timer channel is silent: RestTimerService plays its own alarm.
    public static void applyChannelSettings(NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void applyChannelFlags(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static Notification.Builder reminderBuilder(Context context) {
        return new Notification.Builder(context, REMINDER_CHANNEL);
    }

    public static Notification.Builder coachBuilder(Context context) {
        return new Notification.Builder(context, COACH_CHANNEL);
    }

    public static void startTimerService(Context context, Intent intent) {
        // Both starts go through Compat, so the service that starts must call startForeground soon
        // after.
        Compat.startForegroundService(context, intent);
    }

    public static void startDeadlineService(Context context, Intent intent) {
        Compat.startForegroundService(context, intent);
    }

    /**
     * Pass the same AudioFocusRequest object that CompatHelper.requestFocus was given.
     */
    public static void abandonFocusRequest(AudioManager audioManager, AudioFocusRequest request) {
        audioManager.abandonAudioFocusRequest(request);
    }
}
