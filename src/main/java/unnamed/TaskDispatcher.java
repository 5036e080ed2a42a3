/*
 * Lets a dispatcher say whether a task must be handed off, and hand it off.
 */
package unnamed;

public interface TaskDispatcher {
    boolean isDispatchNeeded();

    void dispatch(TaskQueue queue, Runnable runnable);
}
