package work;

// The state of a work spec; a new spec is enqueued.
public enum WorkStatus {
    ENQUEUED
}
