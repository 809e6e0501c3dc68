package runtime;

// A mutable long that a posted Runnable can read after the loop that fills it.
public final class LongHolder {
    public long value;
}
