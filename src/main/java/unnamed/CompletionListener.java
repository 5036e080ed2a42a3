package unnamed;

import android.media.MediaPlayer;

import ru.renratro.app.RestTimerService;

// Ends a sound that played out the way a failed one ends: the final sound ends the rest.
public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final boolean finalSound;
    public final RestTimerService service;

    public CompletionListener(boolean finalSound, RestTimerService service) {
        this.finalSound = finalSound;
        this.service = service;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        new RestTimerErrorListener(finalSound, service).onError(mediaPlayer, 0, 0);
    }
}
