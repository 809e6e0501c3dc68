// Stand-in for Play services' task completion source (not served): its task completes once, with a result or an error.
package tasks;

import java.util.concurrent.CompletableFuture;

public final class CompletionSource {
    public final CompletableFuture<Object> task = new CompletableFuture<>();

    public void setResult(Object result) {
        task.complete(result);
    }

    public void setException(Exception error) {
        task.completeExceptionally(error);
    }
}
