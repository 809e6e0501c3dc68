/*
 * Runs BackgroundTask on the test thread and checks both outcomes. A body that returns puts
 * WorkFactory.SUCCESS into both the future and the LiveData. A body that throws fails the future
 * with that exception as its cause and puts a FailureState holding the exception into the
 * LiveData.
 */
package work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.work.impl.utils.futures.SettableFuture;

import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryWorkTaskTest {
    @Test
    public void kind0PostsSuccessOrTheFailure() throws Exception {
        MutableLiveData<Object> event = new MutableLiveData<>();
        SettableFuture<Object> future = SettableFuture.create();
        new BackgroundTask(new WorkFactory(), "op", () -> { }, event, future).run();
        // Runs whatever the task posted to the main looper before the LiveData is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(WorkFactory.SUCCESS, future.get());
        assertSame(WorkFactory.SUCCESS, event.getValue());

        RuntimeException boom = new RuntimeException("boom");
        SettableFuture<Object> failed = SettableFuture.create();
        new BackgroundTask(new WorkFactory(), "op", () -> { throw boom; }, event, failed).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The same LiveData is reused, so the earlier SUCCESS has been replaced by this point.
        assertSame(boom, ((FailureState) event.getValue()).throwable);
        try {
            failed.get();
            fail();
        } catch (ExecutionException e) {
            assertSame(boom, e.getCause());
        }
    }
}
