package unnamed;

import ru.renratro.app.RestTimerService;

// The cue posted 10 s before a rest ends: the short sound.
public final class TimedAction implements Runnable {
    public final int action;
    public final RestTimerService service;

    public TimedAction(int action, RestTimerService service) {
        this.action = action;
        this.service = service;
    }

    @Override
    public void run() {
        service.playAlarmSound(false);
    }
}
