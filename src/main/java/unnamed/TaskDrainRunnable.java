package unnamed;

// Runs queued tasks one after another until the queue is empty. After 16 tasks
// it hands itself back to the dispatcher whenever a dispatch is needed.
public final class TaskDrainRunnable implements Runnable {
    public final TaskQueue queue;
    public Runnable task;

    public TaskDrainRunnable(TaskQueue queue, Runnable task) {
        this.queue = queue; this.task = task;
    }

    @Override public void run() {
        TaskQueue queue = this.queue;
        TaskDispatcher dispatcher = queue.dispatcher;
        // k counts tasks run in this pass; n is the batch size.
        int k = 0, n = 16;
        Runnable r;
        do {
            try {
                this.task.run();
            } catch (Throwable t) {
                // A failing task is reported and does not stop the drain.
                ErrorHandling.handleException(EmptyContext.INSTANCE, t);
            }
            if ((r = queue.poll()) == null) {
                return;
            }
            this.task = r;
        } while (++k < n || !dispatcher.isDispatchNeeded());
        // The next task is handed to the dispatcher instead of being run here.
        dispatcher.dispatch(queue, this);
    }

}
