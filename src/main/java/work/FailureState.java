package work;

// The state of an operation that failed, with its cause.
public final class FailureState extends base.OperationState {
    public final Throwable throwable;

    public FailureState(Throwable throwable) {
        this.throwable = throwable;
    }
}
