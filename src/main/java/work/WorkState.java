package work;

public final class WorkState extends base.OperationState {
    // 0 means in progress, any other value means success
    public final int value;

    public WorkState(int status) {
        this.value = status;
    }

    @Override
    public String toString() {
        // Only zero prints IN_PROGRESS; every other value, including negatives, prints SUCCESS.
        switch (value) {
            case 0: return "IN_PROGRESS";
            default: return "SUCCESS";
        }
    }
}
