package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

// Tasks waiting to run, with the dispatcher that runs them.
public final class TaskQueue extends ConcurrentLinkedQueue<Runnable> {
    public final TaskDispatcher dispatcher;

    public TaskQueue(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
