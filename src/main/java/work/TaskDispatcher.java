/*
 * Singleton that forwards every task to the shared default dispatcher. It reports that dispatch is
 * always needed, so callers checking isDispatchNeeded always dispatch.
 */
package work;

public final class TaskDispatcher extends coroutines.BaseDispatcher {
    public static final TaskDispatcher INSTANCE = new TaskDispatcher();
    public static final scheduling.SharedDispatcher dispatcher = coroutines.DispatcherHolder.DEFAULT;

    @Override
    public void dispatch(execution.TaskContext context, Runnable task) {
        context.getClass();
        task.getClass();
        dispatcher.dispatch(context, task);
    }

    @Override
    public boolean isDispatchNeeded(execution.TaskContext context) {
        context.getClass();
        return true;
    }
}
