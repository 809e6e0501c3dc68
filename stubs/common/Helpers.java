// Stand-in for Play services' blocking task wait (not served): the result, or an ExecutionException with the task's error.
package common;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class Helpers {
    private Helpers() {
    }

    public static Object await(Future<?> task) throws ExecutionException, InterruptedException {
        return task.get();
    }
}
