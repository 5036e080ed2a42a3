/*
 * Tests daily reminders: the channel call "reminders" stores the events and arms one alarm per
 * event at its next local time. ReminderReceiver then posts the notification and arms the next
 * day, and re-arms everything on boot. The armed() helper takes alarms off the shadow list, so
 * each check sees only the alarms set since the last one. The answer reports whether notifications
 * may be posted.
 */
package ru.renratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import unnamed.ReminderStore;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    /**
     * Two events at fixed local times, both always within the next 24 hours of any test run.
     */
    private final List<Map<String, String>> events = List.of(
        Map.of("id", "a", "title", "Тренировка", "time", "07:30"),
        Map.of("id", "b", "title", "Растяжка", "time", "21:00"));

    /** Every armed broadcast, taken off the list, as id -> local time, each checked to come within a day. */
    private Map<String, String> armed() {
        Map<String, String> armed = new HashMap<>();
        // getNextScheduledAlarm removes the alarm it returns, so the loop empties the list.
        for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = alarms.getNextScheduledAlarm()) != null; ) {
            long ahead = alarm.triggerAtTime - System.currentTimeMillis();
            // The next time of a daily event is after now and at most one day ahead.
            assertTrue(ahead > 0 && ahead <= 24 * 3_600_000L);
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(ReminderReceiver.class.getName(), intent.getComponent().getClassName());
            // Formatted in the default time zone, so 21:00 comes back as "21:00" only if the alarm
            // was computed in local time.
            armed.put(intent.getStringExtra("id"), new SimpleDateFormat("HH:mm").format(new Date(alarm.triggerAtTime)));
        }
        return armed;
    }

    @Test
    public void remindersAreStoredAndArmedAtTheirNextTime() throws Exception {
        // Without the notification permission the call answers false, yet the events are still
        // stored and armed.
        assertEquals(false, Reply.call(activity, "reminders", "events", events).value);
        assertEquals(2, ReminderStore.loadReminders(activity).length());
        assertEquals(Map.of("a", "07:30", "b", "21:00"), armed());
        // Calling without events clears the store.
        Reply.call(activity, "reminders");
        assertEquals(0, ReminderStore.loadReminders(activity).length());
    }

    @Test
    public void firingPostsTheReminderAndArmsItForTheNextDay() {
        Reply.call(activity, "reminders", "events", events);
        armed();
        // The broadcast is delivered on the main looper, hence the idle before checking.
        activity.sendBroadcast(new Intent(activity, ReminderReceiver.class).putExtra("id", "b"));
        shadowOf(Looper.getMainLooper()).idle();
        // The notification id is the hash of the event id, so each event has one slot that later
        // firings replace.
        Notification posted = notifications.getNotification("b".hashCode());
        assertEquals("RENRATRO · 21:00", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Растяжка", posted.extras.getString(Notification.EXTRA_TEXT));
        // Firing arms the same event again, one day on, at the same time.
        assertEquals(Map.of("b", "21:00"), armed());
        // An id with no stored event posts nothing and arms nothing.
        new ReminderReceiver().onReceive(activity, new Intent().putExtra("id", "gone"));
        assertEquals(1, notifications.size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void bootArmsEveryReminderAgain() {
        Reply.call(activity, "reminders", "events", events);
        armed();
        // Boot re-arms every stored event from the store alone, after all earlier alarms were
        // taken off.
        new ReminderReceiver().onReceive(activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Map.of("a", "07:30", "b", "21:00"), armed());
    }

    @Test
    public void answerFollowsTheNotificationPermission() {
        // ask true requests the notification permission under code 52.
        Reply.call(activity, "reminders", "events", events, "ask", true);
        assertEquals(52, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted the same call answers true.
        assertEquals(true, Reply.call(activity, "reminders", "events", events).value);
    }
}
