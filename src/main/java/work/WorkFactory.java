package work;

/**
 * The factories a worker configuration holds, and the state a finished operation reports.
 */
public final class WorkFactory {
    public static final WorkState SUCCESS = new WorkState(1);
    public static final WorkFactory DEFAULT = new WorkFactory();
    public static final WorkFactory FALLBACK = new WorkFactory();
}
