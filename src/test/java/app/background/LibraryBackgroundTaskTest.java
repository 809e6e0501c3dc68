/*
 * Robolectric tests that run BackgroundTask through several constructor shapes, each chosen by its
 * trailing integer kind, and check what each run produced. Kind 0 is checked through schedulers
 * that record calls over a WorkDatabase made in test mode. Kind 1 completes a CompletionSource
 * with app info or an error. Kind 3, together with work.BackgroundTask, sends WebView client
 * callbacks through a messenger whose sent list the test inspects.
 */
package app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Message;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dispatch.InstanceManager;
import bridge.ProxyRegistrar;
import firebase.FirebaseCoreBridge;
import firebase.InitializedAppInfo;
import firebase.OptionsMessage;
import messaging.BinaryMessenger;
import messaging.MessageCodec;
import tasks.CompletionSource;
import webview.InstanceRegistry;
import webview.InstanceStore;
import webview.WebViewClientApi;
import webview.WebViewClientFlutterApi;
import webview.WebViewClientImpl;

@RunWith(RobolectricTestRunner.class)
public class LibraryBackgroundTaskTest {
    /**
     * Records each schedule and cancel call as text, in order, so a test can compare the exact
     * call sequence per scheduler.
     */
    static final class RecordingScheduler implements Scheduler {
        final List<String> calls = new ArrayList<>();

        @Override public void schedule(WorkSpec... specs) {
            for (WorkSpec spec : specs) {
                calls.add("schedule " + spec.id);
            }
        }
        @Override public void cancel(String id) { calls.add("cancel " + id); }
        @Override public boolean hasLimitedSchedulingSlots() { return false; }
    }

    @Test
    public void kind0CancelsInEachSchedulerAndReschedules() {
        Configuration configuration = new Configuration.Builder().build();
        // Runnable::run executes the database's background work on the calling thread, and the
        // final true asks for a test database.
        WorkDatabase database = WorkDatabase.create(RuntimeEnvironment.getApplication(), Runnable::run,
                configuration.getClock(), true);
        // Seeds the spec that the generational id below refers to, id w1 at generation 0.
        database.workSpecDao().insertWorkSpec(new WorkSpec("w1", "some.Worker"));
        RecordingScheduler first = new RecordingScheduler();
        RecordingScheduler second = new RecordingScheduler();
        // Each scheduler in the list must see the cancel before the schedule, as the two equal
        // assertions check.
        new BackgroundTask(Arrays.asList(first, second), new WorkGenerationalId("w1", 0), configuration,
                database, 0).run();
        assertEquals(Arrays.asList("cancel w1", "schedule w1"), first.calls);
        assertEquals(Arrays.asList("cancel w1", "schedule w1"), second.calls);
    }

    @Test
    public void kind1CompletesWithTheAppInfoOrTheMustBeSetError() throws Exception {
        FirebaseCoreBridge plugin = new FirebaseCoreBridge(RuntimeEnvironment.getApplication());
        OptionsMessage options = new OptionsMessage();
        options.apiKey = "key";
        options.appId = "app";
        CompletionSource done = new CompletionSource();
        // done.task.get() blocks until the source completes; the info it returns carries the given
        // name and the options passed in.
        new BackgroundTask(plugin, options, "main", done, 1).run();
        InitializedAppInfo info = (InitializedAppInfo) done.task.get();
        assertEquals("main", info.name);
        assertEquals("key", info.options.apiKey);

        // With an empty api key, the same call completes the task exceptionally; get wraps that in
        // an ExecutionException whose cause holds the checked message.
        options.apiKey = "";
        CompletionSource failed = new CompletionSource();
        new BackgroundTask(plugin, options, "other", failed, 1).run();
        try {
            failed.task.get();
            fail();
        } catch (ExecutionException e) {
            assertEquals("ApiKey must be set.", e.getCause().getMessage());
        }
    }

    @Test
    public void webViewCallbacksAreSentOnlyForRegisteredClients() {
        BinaryMessenger messenger = new BinaryMessenger();
        MessageCodec codec = new MessageCodec();
        InstanceStore store = new InstanceStore();
        // The store reaches the registry through the InstanceManager, so adding instances to it
        // later is what turns the callbacks on.
        InstanceRegistry registry = new InstanceRegistry(new InstanceManager(store, messenger, codec));
        WebViewClientImpl client = new WebViewClientImpl(new WebViewClientApi(new ProxyRegistrar(registry, messenger, codec)));
        WebViewClientFlutterApi flutterApi = new WebViewClientFlutterApi(registry);
        WebView webView = new WebView(RuntimeEnvironment.getApplication());

        // Before either instance is in the store, both tasks run but nothing reaches the
        // messenger.
        new BackgroundTask(client, webView, Message.obtain(), Message.obtain(), 3).run();
        new work.BackgroundTask(flutterApi, webView, "https://a.test", "GET", "/login").run();
        assertEquals(0, messenger.sent.size());

        store.add(client);
        store.add(flutterApi);
        // After registering, each run sends one message, in order. Index 0 of a sent entry is the
        // channel name and index 1 is the argument list, whose first element is the sending
        // instance itself.
        new BackgroundTask(client, webView, Message.obtain(), Message.obtain(), 3).run();
        new work.BackgroundTask(flutterApi, webView, "https://a.test", "GET", "/login").run();
        assertEquals("dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", messenger.sent.get(0)[0]);
        assertEquals(client, ((List) messenger.sent.get(0)[1]).get(0));
        assertEquals("dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", messenger.sent.get(1)[0]);
        assertEquals(Arrays.asList(flutterApi, webView, "https://a.test", "GET", "/login"), messenger.sent.get(1)[1]);
    }
}
