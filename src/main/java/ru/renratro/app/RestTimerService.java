/*
 * Runs the rest countdown and the timed-set stopwatch as a foreground service whose state lives in
 * the "renratro-rest" preferences. "end" is the wall-clock rest deadline, "start" is the stopwatch
 * start, and "firedEnd" is the last deadline already alarmed. onStartCommand applies the intent to
 * those keys and shows one of two notifications. For a rest under an hour it also arms an
 * AlarmManager broadcast and handler tasks under a wake lock. A deadline that arrives on time or
 * slightly late reaches fireAlarm, which consumes "end" and plays the looping sound. stopSound and
 * stopTimer undo the audio focus, volume and wake lock.
 */
package ru.renratro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import unnamed.AudioFocusListener;
import unnamed.CompatHelper;
import unnamed.CompletionListener;
import unnamed.DeadlineTask;
import unnamed.FallbackStopTask;
import unnamed.NotificationHelper;
import unnamed.RestTimerErrorListener;
import unnamed.RestTimerHelper;
import unnamed.TimedAction;

public final class RestTimerService extends Service {
    public static final int INIT_MARKER = 0;
    public static final int REST_NOTIFICATION_ID = 927;
    public static final int TIMED_NOTIFICATION_ID = 928;
    private static final long MAX_FINAL_SOUND_MS = 4_000L;
    private static final long MAX_INFORMATIVE_SOUND_MS = 2_000L;
    private static final String PREFS_NAME = "renratro-rest";

    /**
     * Main-looper handler that carries TimedAction, DeadlineTask and FallbackStopTask;
     * removeCallbacksAndMessages(null) clears all of them at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AudioFocusListener focusListener = new AudioFocusListener();

    /**
     * Set only on API 26+ while a sound holds focus; stopSound abandons and clears it.
     */
    public AudioFocusRequest focusRequest;

    public MediaPlayer mediaPlayer;

    public PowerManager.WakeLock wakeLock;

    /**
     * The pending cap on sound length, removed in stopSound so an old task cannot cut off a newer
     * sound.
     */
    public FallbackStopTask fallbackStopTask;

    public NotificationManager notificationManager() {
        return getSystemService(NotificationManager.class);
    }

    public SharedPreferences restPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * targetAt is the rest end when rest is true and the stopwatch start otherwise; the
     * chronometer counts down only for a rest.
     */
    public Notification buildNotification(long targetAt, boolean rest) {
        PendingIntent openPendingIntent = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String title = rest ? "Отдых между подходами" : "Подход на время";
        // Turns the wall-clock target into the elapsed-realtime base the chronometer needs. With
        // elapsed 1,000,000 and a rest ending in 30,000 ms, the base is 1,030,000 and the view
        // counts down; a start 30,000 ms ago gives 970,000, counting up.
        long chronometerBase = SystemClock.elapsedRealtime() + targetAt - System.currentTimeMillis();
        RemoteViews faceContent = new RemoteViews(getPackageName(), R.layout.renratro_timer_face);
        faceContent.setTextViewText(R.id.renratroTimerFaceTitle, title);
        faceContent.setChronometer(R.id.renratroTimerFaceChronometer, chronometerBase, null, true);
        faceContent.setChronometerCountDown(R.id.renratroTimerFaceChronometer, rest);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? CompatHelper.timerBuilder(this)
            : new Notification.Builder(this);
        builder
            .setSmallIcon(R.drawable.renratro_icon)
            .setContentTitle(title)
            .setContentText(rest ? "Следующий подход после сигнала" : "Секундомер работает")
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setWhen(targetAt)
            .setUsesChronometer(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_STOPWATCH);
        builder
            .setChronometerCountDown(rest)
            .setCustomContentView(faceContent)
            .setCustomBigContentView(faceContent)
            .setStyle(new Notification.DecoratedCustomViewStyle());
        return builder.build();
    }

    /**
     * Turned-off sound or a restrictive interruption filter skips playback, but a final sound
     * still goes through stopTimer so the rest phase ends either way.
     */
    public void playAlarmSound(boolean finalSound) {
        if (!restPrefs().getBoolean("sound", true)) {
            if (finalSound) {
                stopTimer();
            }
            return;
        }
        int filter = notificationManager().getCurrentInterruptionFilter();
        // Sound plays only when the filter lets everything through, allows alarms, or is unknown;
        // the priority-only and total-silence modes skip it.
        if (filter != NotificationManager.INTERRUPTION_FILTER_ALL
            && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
            && filter != NotificationManager.INTERRUPTION_FILTER_ALARMS) {
            if (finalSound) {
                stopTimer();
            }
            return;
        }
        MediaPlayer pendingPlayer = null;
        try {
            // Releases any earlier player and its fallback first, so only one sound plays at a
            // time.
            stopSound();
            AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CompatHelper.prepareFocusRequest();
                focusRequest = CompatHelper.focusRequestBuilder()
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
                CompatHelper.requestFocus(audioManager, focusRequest);
            } else {
                audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                );
            }
            // The alarm stream is raised to 60% of its maximum, rounded up, and only when it is
            // quieter. With max 7 the target is ceil(4.2) = 5; a current level of 3 is saved as
            // volumeBefore 3 and volumeApplied 5 for RestTimerHelper.restoreAlarmVolume, which
            // stopSound calls.
            int previous = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int target = (int) Math.ceil(
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.6
            );
            if (previous < target) {
                restPrefs().edit().putInt("volumeBefore", previous).putInt("volumeApplied", target).commit();
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, target, 0);
            }
            pendingPlayer = new MediaPlayer();
            // Assigned before setup so that, if setup throws, stopSound can still release the
            // player.
            mediaPlayer = pendingPlayer;
            pendingPlayer.setAudioAttributes(attributes);
            // try-with-resources closes the asset descriptor once setDataSource has taken it.
            try (AssetFileDescriptor file = getResources().openRawResourceFd(
                finalSound ? R.raw.renratro_alarm_loop : R.raw.renratro_alarm_short)) {
                pendingPlayer.setDataSource(
                    file.getFileDescriptor(),
                    file.getStartOffset(),
                    file.getLength()
                );
            }
            pendingPlayer.setVolume(1f, 1f);
            pendingPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            pendingPlayer.setOnCompletionListener(
                new CompletionListener(finalSound, this)
            );
            pendingPlayer.setOnErrorListener(
                new RestTimerErrorListener(finalSound, this)
            );
            pendingPlayer.prepare();
            pendingPlayer.start();
            // Playback is cut at 4,000 ms for the final sound and 2,000 ms for the short cue,
            // separately from the completion listener.
            fallbackStopTask = new FallbackStopTask(
                finalSound,
                this
            );
            handler.postDelayed(
                fallbackStopTask,
                finalSound ? MAX_FINAL_SOUND_MS : MAX_INFORMATIVE_SOUND_MS
            );
        } catch (Exception error) {
            // A failed final sound still ends the timer; a failed cue only tears down the audio.
            Log.w("RenratroTimer", "Alarm audio unavailable: " + error.getClass().getSimpleName());
            if (finalSound) {
                stopTimer();
            } else {
                stopSound();
            }
        }
    }

    /**
     * Every step checks for null or tolerates it, so it can run when nothing is playing. It also
     * abandons focus through the same API level path that requested it.
     */
    public void stopSound() {
        if (fallbackStopTask != null) {
            handler.removeCallbacks(fallbackStopTask);
        }
        fallbackStopTask = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        AudioManager audioManager =
            (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                NotificationHelper.abandonFocusRequest(audioManager, focusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
        focusRequest = null;
        RestTimerHelper.restoreAlarmVolume(this);
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    /**
     * If a stopwatch start is still stored, the service stays in the foreground under
     * TIMED_NOTIFICATION_ID and only the rest notification goes. Otherwise both notifications are
     * cancelled and the service stops itself.
     */
    public void stopTimer() {
        stopSound();
        releaseWakeLock();
        if (restPrefs().getLong("start", 0) > 0) {
            startForeground(
                TIMED_NOTIFICATION_ID,
                buildNotification(restPrefs().getLong("start", 0), false)
            );
            notificationManager().cancel(REST_NOTIFICATION_ID);
        } else {
            notificationManager().cancel(REST_NOTIFICATION_ID);
            notificationManager().cancel(TIMED_NOTIFICATION_ID);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first so no pending deadline or fallback task runs after teardown.
        handler.removeCallbacksAndMessages(null);
        stopSound();
        releaseWakeLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated deadline start while the final alarm is playing ("end" already consumed and a
        // player exists) returns early, so the teardown below does not cut the sound off.
        if ("deadline".equals(intent == null ? null : intent.getAction())
            && restPrefs().getLong("end", 0) == 0
            && mediaPlayer != null) {
            return START_STICKY;
        }
        // Every other start resets pending tasks, sound and wake lock, then rebuilds everything
        // from preferences.
        handler.removeCallbacksAndMessages(null);
        stopSound();
        releaseWakeLock();
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
            // A rest end is kept only if it is still in the future; zero or a past time clears it.
            case "rest" -> {
                long endAt = intent.getLongExtra("end", 0);
                if (endAt > System.currentTimeMillis()) {
                    restPrefs().edit().putLong("end", endAt).commit();
                } else {
                    restPrefs().edit().remove("end").commit();
                }
            }
            case "timed" -> {
                long startAt = intent.getLongExtra("start", 0);
                // A stopwatch start must be positive and not in the future.
                if (startAt > 0 && startAt <= System.currentTimeMillis()) {
                    restPrefs().edit().putLong("start", startAt).commit();
                } else {
                    restPrefs().edit().remove("start").commit();
                }
            }
            // Other actions, including "deadline", leave preferences unchanged and only
            // re-evaluate them.
            default -> {
            }
            }
        }
        long restEnd = restPrefs().getLong("end", 0);
        long timedStart = restPrefs().getLong("start", 0);
        if (restEnd == 0 && timedStart == 0) {
            RestTimerHelper.cancelDeadlineAlarm(this);
            notificationManager().cancel(REST_NOTIFICATION_ID);
            notificationManager().cancel(TIMED_NOTIFICATION_ID);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = notificationManager();
            NotificationHelper.prepareChannel();
            NotificationChannel channel = NotificationHelper.timerChannel();
            NotificationHelper.applyChannelSettings(channel);
            NotificationHelper.applyChannelFlags(channel);
            manager.createNotificationChannel(channel);
        }
        // Rest takes precedence: when both are set, the rest notification is shown and the
        // stopwatch one is cancelled.
        boolean rest = restEnd > 0;
        startForeground(
            rest ? REST_NOTIFICATION_ID : TIMED_NOTIFICATION_ID,
            buildNotification(rest ? restEnd : timedStart, rest)
        );
        if (rest) {
            notificationManager().cancel(TIMED_NOTIFICATION_ID);
        } else {
            notificationManager().cancel(REST_NOTIFICATION_ID);
        }
        long remaining;
        if (restEnd > 0) {
            remaining = restEnd - System.currentTimeMillis();
            // Scheduling happens only when the deadline is between 1 ms and exactly 3,600,000 ms
            // away.
            if (remaining >= 1 && remaining < 60 * 60_000L + 1) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Recomputed from a fresh clock reading, clamped at 0, and placed on the
                // elapsed-realtime clock so later wall-clock changes do not move it.
                long deadline = SystemClock.elapsedRealtime() + Math.max(0, restEnd - System.currentTimeMillis());
                // From API 31 without exact-alarm permission, an inexact while-idle alarm is used
                // instead. Both branches use request code REST_NOTIFICATION_ID with
                // FLAG_UPDATE_CURRENT, so a new schedule replaces the previous one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        deadline,
                        PendingIntent.getBroadcast(
                            this,
                            REST_NOTIFICATION_ID,
                            new Intent(this, RestTimerReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        )
                    );
                } else {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        deadline,
                        PendingIntent.getBroadcast(
                            this,
                            REST_NOTIFICATION_ID,
                            new Intent(this, RestTimerReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        )
                    );
                }
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "renratro:rest");
                // Held 3,500 ms past the deadline, so 90,000 ms remaining gives a 93,500 ms lock.
                wakeLock.acquire(remaining + 3_500);
                // With 90,000 ms left, TimedAction(6, this) runs at 80,000 ms; rests of 10 s or
                // less get none.
                if (remaining > 10_000) {
                    handler.postDelayed(
                        new TimedAction(6, this),
                        remaining - 10_000
                    );
                }
                handler.postDelayed(
                    new DeadlineTask(
                        this,
                        restEnd
                    ),
                    remaining
                );
                return START_STICKY;
            }
            // A deadline missed by up to 120,000 ms, such as a broadcast arriving 30 s late, still
            // fires now.
            if (remaining <= 0 && remaining >= -120_000) {
                fireAlarm(restEnd);
                return START_STICKY;
            }
            // A deadline more than two minutes late or over an hour ahead is discarded, and the
            // rest ends without sound.
            restPrefs().edit().remove("end").commit();
            stopTimer();
            return START_STICKY;
        }
        // Only the stopwatch runs here, so no deadline alarm should stay armed.
        RestTimerHelper.cancelDeadlineAlarm(this);
        return START_STICKY;
    }

    /**
     * Fires at most once per deadline: it continues only while "end" still equals expectedEnd and
     * "firedEnd" differs, so a second trigger, or one for a replaced end, returns.
     */
    public void fireAlarm(long expectedEnd) {
        if (restPrefs().getLong("end", 0) != expectedEnd
            || restPrefs().getLong("firedEnd", 0) == expectedEnd) {
            return;
        }
        // Removing "end" and recording "firedEnd" in one synchronous commit before playing blocks
        // a duplicate trigger.
        restPrefs().edit().remove("end").putLong("firedEnd", expectedEnd).commit();
        RestTimerHelper.cancelDeadlineAlarm(this);
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "renratro:alarm-audio"
        );
        // 5,000 ms covers the 4,000 ms cap on the final sound.
        wakeLock.acquire(5_000);
        playAlarmSound(true);
    }

}
