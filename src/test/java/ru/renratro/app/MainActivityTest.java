/*
 * Tests how MainActivity answers on launch and on the method channel. Screen orientation depends
 * on the smallest width: portrait by default and unlocked at sw600dp. Unknown methods answer
 * notImplemented. openUrl opens https links with a view intent and refuses other schemes with an
 * error.
 */
package ru.renratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity built under
     * that test's own Config qualifiers.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void launchLocksNarrowScreensToPortraitAndAnswersUnknownMethods() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(Reply.call(activity, "fly").notImplemented);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void wideScreensKeepRotation() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void openUrlStartsViewIntentForWebLinks() {
        // openUrl answers success with a null value as soon as the view intent has been started.
        Reply reply = Reply.call(activity, "openUrl", "url", "https://renratro.ru/plan");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://renratro.ru/plan"), started.getData());
        assertTrue(reply.done);
        assertNull(reply.value);
    }

    @Test
    public void openUrlRefusesOtherSchemes() {
        // A non-web scheme answers the error code device_unavailable, and no activity is started.
        Reply reply = Reply.call(activity, "openUrl", "url", "ftp://renratro.ru/plan");
        assertEquals("device_unavailable", reply.code);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
