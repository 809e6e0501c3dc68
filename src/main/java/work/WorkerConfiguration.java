/*
 * Holds fixed work settings: a background executor and a blocking executor from
 * Closeables.newExecutor, the shared default dispatcher, several task factories, and numeric
 * limits of 20 and 8 scheduler slots with unbounded concurrency.
 */
package work;

import java.util.concurrent.ExecutorService;

public final class WorkerConfiguration {
    public final int minimumRetryCount = 4;
    public final WorkFactory defaultTaskFactory;
    public final int maxConcurrency;
    public final int maxSchedulerLimit;
    public final int minJobSchedulerLimit;
    public final boolean isMainThreadEnabled;
    public final ExecutorService backgroundExecutor;
    public final scheduling.SharedDispatcher coroutineDispatcher;
    public final ExecutorService blockingExecutor;
    public final WorkFactory inputMergerFactory;
    public final WorkFactory defaultFactory;
    public final WorkFactory fallbackFactory;
    public final tasks.TaskRunner backoffPolicy;

    public WorkerConfiguration(WorkFactory configuration) {
        // Integer.MAX_VALUE leaves concurrency without a practical limit.
        this.maxConcurrency = Integer.MAX_VALUE;
        this.maxSchedulerLimit = 20;
        this.minJobSchedulerLimit = 8;
        this.isMainThreadEnabled = true;
        // The false and true flags select the two executor variants, and each constructor call
        // requests both executors anew.
        this.backgroundExecutor = core.Closeables.newExecutor(false);
        this.coroutineDispatcher = coroutines.DispatcherHolder.DEFAULT;
        this.blockingExecutor = core.Closeables.newExecutor(true);
        this.inputMergerFactory = new WorkFactory();
        this.defaultFactory = WorkFactory.DEFAULT;
        this.fallbackFactory = WorkFactory.FALLBACK;
        this.backoffPolicy = new tasks.TaskRunner(7);
        this.defaultTaskFactory = new WorkFactory();
    }
}
