package execution;

// The context a task is dispatched in; dispatchers only pass it on.
public class TaskContext {
}
