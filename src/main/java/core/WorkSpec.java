/*
 * Holds one work's record in fields set once by the constructor, except workName, which can be
 * reassigned; each optional field takes either its argument or a fixed default chosen by the mask.
 */
package core;

import work.Constraints;
import work.RetryPolicy;
import work.SchedulePolicy;
import work.WorkData;
import work.WorkStatus;

/**
 * What is known about one work. The last constructor argument is a mask: bit i set means the
 * i-th argument is not given and takes its default (ENQUEUED, empty data, no constraints,
 * EXPONENTIAL, RUN_AS_NON_EXPEDITED, zero, false or null). The id and the worker class name are
 * always given.
 */
public final class WorkSpec {
    /**
     * Fields are listed in argument order, so the field at position i is governed by mask bit i,
     * with id at position 0.
     */
    public final String id;
    public final WorkStatus status;
    public final String workerClassName;
    public final String inputMergerClassName;
    public final WorkData inputData;
    public final WorkData outputData;
    public final long initialDelay;
    public final long startTime;
    public final long completionTime;
    public final Constraints constraints;
    public final int attemptCount;
    public final RetryPolicy attemptStrategy;
    public final long lastAttemptTime;
    public final long scheduledTime;
    public final long endTime;
    public final long lostLeaseTime;
    public final boolean expedited;
    public final SchedulePolicy scheduleStrategy;
    public final int stopReason;
    public final long nextScheduleTime;
    public final int runAttempts;
    public final int generation;
    /**
     * Not final, unlike every other field, so the name can be set after construction.
     */
    public String workName;
    public final Boolean debugTag;

    public WorkSpec(String id, WorkStatus status, String workerClassName, String inputMergerClassName,
            WorkData inputData, WorkData outputData, long initialDelay, long startTime, long completionTime,
            Constraints constraints, int attemptCount, RetryPolicy attemptStrategy, long lastAttemptTime,
            long scheduledTime, long endTime, long lostLeaseTime, boolean expedited,
            SchedulePolicy scheduleStrategy, int stopReason, long nextScheduleTime, int runAttempts,
            int generation, String workName, Boolean debugTag, int defaults) {
        // Bits 0 and 2 are never read: id and workerClassName are copied as given whatever the
        // mask holds.
        this.id = id;
        // Example: defaults = (1 << 1) | (1 << 4) = 18 gives status ENQUEUED and inputData EMPTY,
        // while every other field keeps its argument.
        this.status = (defaults & (1 << 1)) != 0 ? WorkStatus.ENQUEUED : status;
        this.workerClassName = workerClassName;
        this.inputMergerClassName = (defaults & (1 << 3)) != 0 ? null : inputMergerClassName;
        this.inputData = (defaults & (1 << 4)) != 0 ? WorkData.EMPTY : inputData;
        this.outputData = (defaults & (1 << 5)) != 0 ? WorkData.EMPTY : outputData;
        this.initialDelay = (defaults & (1 << 6)) != 0 ? 0L : initialDelay;
        this.startTime = (defaults & (1 << 7)) != 0 ? 0L : startTime;
        this.completionTime = (defaults & (1 << 8)) != 0 ? 0L : completionTime;
        this.constraints = (defaults & (1 << 9)) != 0 ? Constraints.NONE : constraints;
        this.attemptCount = (defaults & (1 << 10)) != 0 ? 0 : attemptCount;
        this.attemptStrategy = (defaults & (1 << 11)) != 0 ? RetryPolicy.EXPONENTIAL : attemptStrategy;
        this.lastAttemptTime = (defaults & (1 << 12)) != 0 ? 0L : lastAttemptTime;
        this.scheduledTime = (defaults & (1 << 13)) != 0 ? 0L : scheduledTime;
        this.endTime = (defaults & (1 << 14)) != 0 ? 0L : endTime;
        this.lostLeaseTime = (defaults & (1 << 15)) != 0 ? 0L : lostLeaseTime;
        // Written the other way round: a set bit 16 forces false, and a clear one keeps the
        // argument.
        this.expedited = (defaults & (1 << 16)) == 0 && expedited;
        this.scheduleStrategy = (defaults & (1 << 17)) != 0 ? SchedulePolicy.RUN_AS_NON_EXPEDITED : scheduleStrategy;
        this.stopReason = (defaults & (1 << 18)) != 0 ? 0 : stopReason;
        this.nextScheduleTime = (defaults & (1 << 19)) != 0 ? 0L : nextScheduleTime;
        this.runAttempts = (defaults & (1 << 20)) != 0 ? 0 : runAttempts;
        this.generation = (defaults & (1 << 21)) != 0 ? 0 : generation;
        // Bit 22 set gives a null name even when a name is passed.
        this.workName = (defaults & (1 << 22)) != 0 ? null : workName;
        // Bit 23 is the highest bit read; any higher bit has no effect.
        this.debugTag = (defaults & (1 << 23)) != 0 ? null : debugTag;
    }
}
