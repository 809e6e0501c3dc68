/*
 * Creates threads named with a prefix chosen by isBackground plus a counter starting at 1, for
 * example WM.task-1, then WM.task-2.
 */
package work;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    public final boolean isBackground;
    public final AtomicInteger threadCount;

    public NamedThreadFactory(boolean isBackground) {
        this.isBackground = isBackground;
        this.threadCount = new AtomicInteger(0);
    }

    @Override
    public Thread newThread(Runnable r) {
        // A null runnable throws NullPointerException here.
        r.getClass();
        String prefix = this.isBackground ? "WM.task-" : "androidx.work-";
        return new Thread(r, prefix + this.threadCount.incrementAndGet());
    }
}
