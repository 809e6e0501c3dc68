package work;

// How the delay between attempts grows; a new spec doubles it.
public enum RetryPolicy {
    EXPONENTIAL
}
