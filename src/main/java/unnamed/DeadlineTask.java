package unnamed;

import ru.renratro.app.RestTimerService;

// Fires the alarm of the rest that ends at end.
public final class DeadlineTask implements Runnable {
    public final RestTimerService service;
    public final long end;

    public DeadlineTask(RestTimerService service, long end) {
        this.service = service;
        this.end = end;
    }

    @Override
    public void run() {
        service.fireAlarm(end);
    }
}
