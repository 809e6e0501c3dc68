/*
 * Hands each task to a cached pool that starts threads as needed and reuses idle ones; the context
 * is ignored.
 */
package scheduling;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import execution.TaskContext;

// Runs tasks on a shared pool of daemon threads.
public final class SharedDispatcher {
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "SharedDispatcher");
        // Daemon threads do not keep the JVM alive once other threads end.
        thread.setDaemon(true);
        return thread;
    });

    public void dispatch(TaskContext context, Runnable task) {
        executor.execute(task);
    }
}
