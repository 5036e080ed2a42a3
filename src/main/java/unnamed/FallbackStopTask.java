package unnamed;

import ru.renratro.app.RestTimerService;

// Cuts a sound at its cap: the final sound ends the rest, the cue only stops itself.
public final class FallbackStopTask implements Runnable {
    public final boolean finalSound;
    public final RestTimerService service;

    public FallbackStopTask(boolean finalSound, RestTimerService service) {
        this.finalSound = finalSound;
        this.service = service;
    }

    @Override
    public void run() {
        new RestTimerErrorListener(finalSound, service).onError(service.mediaPlayer, 0, 0);
    }
}
