/*
 * Tests the rest countdown and the stopwatch run by RestTimerService. Deadlines are written by
 * MainActivity to shared preferences, and the service reads them there after Android starts it.
 * The service holds a foreground notification (927 for rest, 928 for the stopwatch), a wake lock
 * and a backup alarm to RestTimerReceiver. It plays a short cue before the end and an alarm sound
 * at the end, raising the alarm volume for that time. Time is advanced with the paused main
 * looper, so delayed cues run at exact offsets.
 */
package ru.renratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RestTimerTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The same preferences file the app uses, read and written directly to set up or check state.
     */
    private final SharedPreferences prefs = activity.getSharedPreferences("renratro-rest", Context.MODE_PRIVATE);
    private final NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    private final AudioManager audio = activity.getSystemService(AudioManager.class);
    private final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));

    @Before
    public void mediaPlays() {
        // Every data source gets a 10 000 ms duration and no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
    }

    /** Starts RestTimerService with the intent the app last asked Android to start, as Android would. */
    private RestTimerService startService() {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // startCommand passes flags 0 and start id 1, which is how each test starts the service
        // once.
        return Robolectric.buildService(RestTimerService.class, intent).create().startCommand(0, 1).get();
    }

    private static void pass(long millis) {
        // Runs every main-looper task due within the given time, so sounds and timeouts scheduled
        // with delays happen in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void restCountsDownCuesAndEndsWithTheAlarm() {
        long end = System.currentTimeMillis() + 60_000;
        assertTrue(Reply.call(activity, "rest", "end", end).done);
        // The deadline is stored before any service runs; the service reads it from there.
        assertEquals(end, prefs.getLong("end", 0));
        RestTimerService service = startService();
        assertEquals(927, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.layout.renratro_timer_face,
            shadowOf(notifications).getNotification(927).contentView.getLayoutId());
        assertEquals(RestTimerReceiver.class.getName(),
            shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(service.wakeLock.isHeld());
        // 50 s in is 10 s before the end, when the short cue plays.
        pass(50_000);
        assertNotNull("short cue 10 s before the end", service.mediaPlayer);
        pass(10_000);
        assertEquals(0, prefs.getLong("end", 0));
        // At the end, end is cleared and firedEnd records which deadline has sounded.
        assertEquals(end, prefs.getLong("firedEnd", 0));
        assertNotNull("final sound", service.mediaPlayer);
        // About 4 s after the final sound, the player is released, the service stops itself and
        // its notification is removed.
        pass(4_000);
        assertNull(service.mediaPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void restEndingOverStopwatchKeepsTheStopwatch() {
        Reply.call(activity, "timedExercise", "start", System.currentTimeMillis() - 5_000);
        // Discards the stopwatch's own start request; only the rest start is run.
        shadowOf(activity.getApplication()).getNextStartedService();
        Reply.call(activity, "rest", "end", System.currentTimeMillis() + 5_000);
        RestTimerService service = startService();
        assertEquals("rest is shown over the stopwatch", 927, shadowOf(service).getLastForegroundNotificationId());
        assertNull(shadowOf(notifications).getNotification(928));
        pass(9_000);
        // 9 s in, the rest (ending at 5 s) is over, so the foreground notification goes back to
        // the stopwatch and the service keeps running.
        assertEquals(928, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void clearingBothTimestampsTearsEverythingDown() {
        Reply.call(activity, "timedExercise", "start", System.currentTimeMillis());
        assertEquals(928, shadowOf(startService()).getLastForegroundNotificationId());
        // Volume bookkeeping as if the service had raised the alarm stream from 2 to 5.
        prefs.edit().putInt("volumeBefore", 2).putInt("volumeApplied", 5).commit();
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        Reply.call(activity, "timedExercise");
        assertEquals(0, prefs.getLong("start", 0));
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        assertNull(alarms.getNextScheduledAlarm());
        // Because the stream is still at the level the service applied, teardown puts back the
        // earlier level and drops the record.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(prefs.contains("volumeApplied"));
    }

    @Test
    public void pastOrMissingEndIsCleared() {
        prefs.edit().putLong("end", System.currentTimeMillis() + 60_000).commit();
        // An end already past clears the stored end and starts no service.
        Reply.call(activity, "rest", "end", System.currentTimeMillis() - 1);
        assertFalse(prefs.contains("end"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void receiverRestartsServiceOnlyWhileAnEndIsStored() {
        new RestTimerReceiver().onReceive(activity, new Intent());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        prefs.edit().putLong("end", System.currentTimeMillis()).commit();
        new RestTimerReceiver().onReceive(activity, new Intent());
        // With an end stored, the receiver starts the service with the action "deadline".
        assertEquals("deadline", shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void alarmFiresOncePerDeadline() {
        long end = System.currentTimeMillis() + 1_000;
        Reply.call(activity, "rest", "end", end);
        RestTimerService service = startService();
        service.fireAlarm(end);
        service.stopSound();
        // firedEnd already equals end, so a second fire for the same deadline plays nothing.
        service.fireAlarm(end);
        assertNull(service.mediaPlayer);
    }

    @Test
    public void deadlinesOutsideTheWindowsEndWithoutSound() {
        long now = System.currentTimeMillis();
        // The wall clock runs on in the test, so each edge is met with a second to spare.
        Reply.call(activity, "rest", "end", now + 3_601_000L);
        RestTimerService service = startService();
        assertNull(alarms.getNextScheduledAlarm());
        assertFalse(prefs.contains("end"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // 1 s under an hour is accepted and armed.
        Reply.call(activity, "rest", "end", now + 3_599_000L);
        startService();
        assertNotNull(alarms.getNextScheduledAlarm());
        // A deadline under 2 min late still fires; one later is dropped.
        prefs.edit().putLong("end", now - 119_000).commit();
        service = Robolectric.buildService(RestTimerService.class, new Intent("deadline")).create().startCommand(0, 1).get();
        assertEquals(now - 119_000, prefs.getLong("firedEnd", 0));
        assertNotNull(service.mediaPlayer);
        prefs.edit().putLong("end", now - 121_000).commit();
        // A deadline 121 s late leaves firedEnd at the previous deadline and plays no sound.
        service = Robolectric.buildService(RestTimerService.class, new Intent("deadline")).create().startCommand(0, 1).get();
        assertEquals(now - 119_000, prefs.getLong("firedEnd", 0));
        assertNull(service.mediaPlayer);
    }

    @Test
    public void alarmVolumeIsRaisedWhilePlayingAndRestoredUnlessChanged() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        RestTimerService service = Robolectric.buildService(RestTimerService.class).create().get();
        service.playAlarmSound(false);
        // Playing raises the stream to at least 60 % of its maximum, rounded up; with a maximum of
        // 7 that is ceil(4.2) = 5.
        assertEquals((int) Math.ceil(max * 0.6), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        pass(2_000);
        // After the short sound ends, the level from before, 1, is put back.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        service.playAlarmSound(false);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
        service.stopSound();
        // A level the user changed while the sound played is not overwritten when it stops.
        assertEquals("a level changed meanwhile is kept", max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void soundOffOrPriorityOnlyEndsTheRestSilently() {
        assertEquals(false, Reply.call(activity, "timerSound", "enabled", false).value);
        // Without "enabled" the call only reads the stored setting.
        assertEquals(false, Reply.call(activity, "timerSound").value);
        RestTimerService service = Robolectric.buildService(RestTimerService.class).create().get();
        // With sound off the end is reached silently: no player is made and the service stops
        // itself.
        service.playAlarmSound(true);
        assertNull(service.mediaPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(true, Reply.call(activity, "timerSound", "enabled", true).value);
        // A priority-only interruption filter silences the end the same way, even with sound on.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        service = Robolectric.buildService(RestTimerService.class).create().get();
        service.playAlarmSound(true);
        assertNull(service.mediaPlayer);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void timerSettingsAnswersItsMapAndAsksOnce() {
        Map<?, ?> settings = (Map<?, ?>) Reply.call(activity, "timerSettings", "ask", true).value;
        // The answer is a map of four settings, and the alarm volume floor reads 60.
        assertEquals(60, settings.get("alarmVolumeFloor"));
        assertEquals(4, settings.size());
        assertEquals(52, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity();
        // ask true requests permission 52 and starts a single settings activity, not one per
        // missing permission.
        assertNull("one request only", shadowOf(activity).getNextStartedActivity());
        Reply.call(activity, "timerBatterySettings");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(activity).getNextStartedActivity().getAction());
    }
}
