package work;

// What expedited work does when it cannot run expedited; a new spec runs it as ordinary work.
public enum SchedulePolicy {
    RUN_AS_NON_EXPEDITED
}
