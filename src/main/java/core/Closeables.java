package core;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Closeables {
    private Closeables() {
    }

    // Closes after a failure; an error from close is attached to the failure instead of hiding it.
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            if (cause != null) {
                cause.addSuppressed(closeError);
            }
        }
    }

    public static boolean isTracing() {
        return android.os.Trace.isEnabled();
    }

    // Trace section names are limited to 127 characters.
    public static String traceLabel(String label) {
        return text.StringUtils.truncate(label);
    }

    // A pool of 2 to 4 threads (one less than the processors), named as WorkManager's.
    public static ExecutorService newExecutor(boolean isBackground) {
        int threads = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4));
        return Executors.newFixedThreadPool(threads, new work.NamedThreadFactory(isBackground));
    }
}
