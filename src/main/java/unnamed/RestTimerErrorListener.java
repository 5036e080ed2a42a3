/*
 * Handles MediaPlayer errors for RestTimerService. Depending on a flag fixed at construction, it
 * either stops the whole timer or stops only the sound.
 */
package unnamed;

import android.media.MediaPlayer;

import ru.renratro.app.RestTimerService;

public final class RestTimerErrorListener implements MediaPlayer.OnErrorListener {
    public final RestTimerService service;

    public final boolean restartOnError;

    public RestTimerErrorListener(boolean restartOnError, RestTimerService service) {
        this.restartOnError = restartOnError;
        this.service = service;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (this.restartOnError) {
            this.service.stopTimer();
        } else {
            this.service.stopSound();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
