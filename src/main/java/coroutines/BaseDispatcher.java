package coroutines;

import execution.TaskContext;

// Runs tasks somewhere, and says whether a task must be handed over to run there.
public abstract class BaseDispatcher {
    public abstract void dispatch(TaskContext context, Runnable task);

    public abstract boolean isDispatchNeeded(TaskContext context);
}
