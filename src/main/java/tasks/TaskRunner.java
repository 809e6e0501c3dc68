package tasks;

// The runner a worker configuration names; the number says which one, and nothing here reads it.
public final class TaskRunner {
    public TaskRunner(int kind) {
    }
}
