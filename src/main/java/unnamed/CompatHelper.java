package unnamed;

import android.app.Notification;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * API 26+ builders of the rest timer: its notification and its audio focus request, which asks
 * for the same transient, may-duck focus as the pre-O branch of RestTimerService.
 */
public final class CompatHelper {
    public static Notification.Builder timerBuilder(Context context) {
        return new Notification.Builder(context, NotificationHelper.TIMER_CHANNEL);
    }

    // The focus request needs no preparation before it is built.
    public static void prepareFocusRequest() {
    }

    public static AudioFocusRequest.Builder focusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static int requestFocus(AudioManager audioManager, AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request);
    }
}
