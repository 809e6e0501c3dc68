/*
 * Runs one of four jobs when executed, chosen by taskKind in run(). Kind 0 runs a traced Action
 * and reports the outcome to a LiveData and a SettableFuture. Kinds 1 and 2 forward a WebView
 * login request or HTTP auth request to Flutter over a pigeon channel. Any other kind downloads
 * audio files. The five untyped fields are filled by one of three constructors and cast back in
 * the matching case, so the constructor and the kind must agree. The download branch fetches every
 * entry into a temporary file, renames all of them into place only after each has passed its
 * checks, writes the revision and then posts a result to the main looper.
 */
package work;

import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import androidx.lifecycle.MutableLiveData;
import androidx.work.impl.utils.futures.SettableFuture;

import app.bridge.BooleanCallbackTask;
import app.dispatch.InstanceManager;
import base.OperationState;
import channels.ChannelHost;
import channels.PigeonChannel;
import core.Closeables;
import files.FileUtils;
import functions.Action;
import functions.CallbackFunction;
import messaging.BinaryMessenger;
import messaging.MessageCodec;
import tuples.Pair;
import webview.InstanceRegistry;
import webview.InstanceStore;
import webview.ProxyError;
import webview.ReplyCallback;
import webview.WebViewClientFlutterApi;

/**
 * Fields never change after construction, so each call to run() repeats the same job, including
 * the full download batch in the default case.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Holds the Action in kind 0, the WebView in kinds 1 and 2, and the Map from file name to URL
     * in the download branch.
     */
    public final Object payload;
    /**
     * Holds the MutableLiveData in kind 0, the account string in kind 1, the HttpAuthHandler in
     * kind 2 and the revision File in the download branch.
     */
    public final Object callback;
    /**
     * Holds the WorkFactory in kind 0, the WebViewClientFlutterApi in kinds 1 and 2, and the audio
     * folder in the download branch.
     */
    public final Object context;
    /**
     * Holds the SettableFuture in kind 0, the args string in kind 1, the realm in kind 2 and the
     * ChannelHost that receives the download result.
     */
    public final Object listener;
    /**
     * Holds the trace label in kind 0, the realm in kind 1, the host in kind 2 and the revision
     * text in the download branch.
     */
    public final String tag;
    public final int taskKind;

    // Standard constructor (kind 0)
    public BackgroundTask(WorkFactory context, String tag, Action payload,
                          MutableLiveData callback, SettableFuture listener) {
        // In kind 0, run() casts context, payload, callback and listener back to exactly these
        // four parameter types.
        this.taskKind = 0;
        this.context = context;
        this.tag = tag;
        this.payload = payload;
        this.callback = callback;
        this.listener = listener;
    }

    // Generic constructor; kind selects the branch taken in run()
    public BackgroundTask(Object context, Object payload, Object callback,
                          String tag, Object listener, int kind) {
        // Any kind other than 0, 1 or 2 runs the download branch, which needs context, payload,
        // callback and listener to be the audio folder, a Map, the revision file and a ChannelHost.
        this.taskKind = kind;
        // Kind 2 can only be built here, with payload as the WebView, callback as the
        // HttpAuthHandler, tag as the host and listener as the realm.
        this.context = context;
        this.payload = payload;
        this.callback = callback;
        this.tag = tag;
        this.listener = listener;
    }

    // WebViewClient login request constructor (kind 1)
    public BackgroundTask(WebViewClientFlutterApi context, WebView webView, String realm,
                          String account, String args) {
        // Case 1 reads payload as the WebView, tag as the realm, then callback and listener as the
        // account and the args, in that order.
        this.taskKind = 1;
        this.context = context;
        this.payload = webView;
        this.tag = realm;
        this.callback = account;
        this.listener = args;
    }

    @Override
    public void run() {
        switch (taskKind) {
            case 0: {
                WorkFactory input = (WorkFactory) context;
                Action onResult = (Action) payload;
                String label = tag;
                MutableLiveData event = (MutableLiveData) callback;
                SettableFuture work = (SettableFuture) listener;
                // The flag is read once, so endSection in the finally block runs only when
                // beginSection ran, and trace sections stay balanced.
                boolean useTrace = Closeables.isTracing();
                try {
                    if (useTrace) {
                        Trace.beginSection(Closeables.traceLabel(label));
                    }
                    try {
                        // Any Throwable from the action, Errors included, becomes a failure result
                        // instead of escaping run().
                        onResult.invoke();
                        WorkState success = WorkFactory.SUCCESS;
                        // The same SUCCESS object goes to both receivers. postValue hands the
                        // value to the main thread later, so an observer may see it after the
                        // future has already completed.
                        event.postValue(success);
                        work.set(success);
                    } catch (Throwable error) {
                        // On failure the LiveData receives a FailureState wrapping the error, and
                        // the future completes exceptionally with the same error.
                        event.postValue(new FailureState(error));
                        work.setException(error);
                    }
                } finally {
                    if (useTrace) {
                        Trace.endSection();
                    }
                }
                return;
            }
            case 1: {
                WebViewClientFlutterApi api = (WebViewClientFlutterApi) context;
                WebView webView = (WebView) payload;
                String realm = tag;
                String account = (String) callback;
                String args = (String) listener;
                InstanceRegistry registry = api.registry;
                CallbackFunction resultHolder = new CallbackFunction(18);
                // These getClass calls throw NullPointerException before the instance store is
                // consulted if a required value is null. The account is not checked.
                registry.getClass();
                webView.getClass();
                realm.getClass();
                args.getClass();
                InstanceManager dispatchManager = registry.manager;
                dispatchManager.getClass();
                InstanceStore store = (InstanceStore) dispatchManager.instanceStore;
                // Only an api object already held in the instance store is sent. Otherwise no
                // channel message goes out.
                boolean registered = store.contains(api);
                if (!registered) {
                    new ProxyError("missing-instance-error",
                        "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "");
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) dispatchManager.messenger;
                    MessageCodec codec = dispatchManager.codec();
                    PigeonChannel call = new PigeonChannel(messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest",
                        codec, null);
                    ReplyCallback handler = new ReplyCallback(1, resultHolder);
                    // The receiver expects this exact order: api, webView, realm, account, args.
                    call.send(Arrays.asList(api, webView, realm, account, args), handler);
                }
                return;
            }
            case 2: {
                WebViewClientFlutterApi api = (WebViewClientFlutterApi) context;
                WebView view = (WebView) payload;
                HttpAuthHandler authCallback = (HttpAuthHandler) callback;
                String host = tag;
                // Unlike kind 1, tag carries the host here and listener carries the realm.
                String realm = (String) listener;
                InstanceRegistry registry = api.registry;
                CallbackFunction callbackHolder = new CallbackFunction(18);
                // Unlike kind 1, every value sent is null-checked, the auth handler included. A
                // null throws NullPointerException before the store lookup.
                registry.getClass();
                view.getClass();
                authCallback.getClass();
                host.getClass();
                realm.getClass();
                InstanceManager dispatchManager = registry.manager;
                dispatchManager.getClass();
                InstanceStore store = (InstanceStore) dispatchManager.instanceStore;
                boolean registered = store.contains(api);
                if (!registered) {
                    new ProxyError("missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "");
                } else {
                    BinaryMessenger messenger = (BinaryMessenger) dispatchManager.messenger;
                    MessageCodec codec = dispatchManager.codec();
                    PigeonChannel call = new PigeonChannel(messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest",
                        codec, null);
                    ReplyCallback handler = new ReplyCallback(8, callbackHolder);
                    // The receiver expects this exact order: api, view, authCallback, host, realm.
                    call.send(Arrays.asList(api, view, authCallback, host, realm), handler);
                }
                return;
            }
            default: {
                // Downloads every audio file to a temporary file first, then moves them all into place
                File audioDir = (File) context;
                Map files = (Map) payload;
                File revisionFile = (File) callback;
                String revision = tag;
                ChannelHost result = (ChannelHost) listener;
                // Collects a (temporary, destination) pair for each file whose download began, so
                // the catch block can delete partial temporaries.
                ArrayList pending = new ArrayList();
                try {
                    // If the folder cannot be created, opening the output stream later throws, and
                    // the catch block reports failure.
                    audioDir.mkdirs();
                    Iterator entries = files.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        String fileName = (String) entry.getKey();
                        String urlStr = (String) entry.getValue();
                        // A malformed URL throws MalformedURLException here, which the catch block
                        // handles like any other failure.
                        URL url = new URL(urlStr);
                        String protocol = url.getProtocol();
                        // Only http and https pass, so a file: or ftp: URL is rejected before the
                        // cast to HttpURLConnection.
                        boolean httpScheme = protocol.equals("https");
                        if (!httpScheme) {
                            httpScheme = protocol.equals("http");
                        }
                        if (!httpScheme) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        URLConnection connection = url.openConnection();
                        HttpURLConnection conn = (HttpURLConnection) connection;
                        // Allows 8 seconds to connect and 12 seconds per read. A timeout throws
                        // and fails the whole batch.
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(12000);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("Accept", "audio/wav");
                        conn.setRequestProperty("User-Agent", "SampleClient/Android");
                        conn.setRequestProperty("X-Pinggy-No-Screen", "1");
                        try {
                            int code = conn.getResponseCode();
                            // Any status outside 200..299, for example 304 or 404, aborts the
                            // whole batch.
                            if (code < 200 || code >= 300) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            long len = conn.getContentLengthLong();
                            // The declared length must lie in 1..5242880 bytes (5 × 1024 × 1024).
                            // A length reported as unknown (-1) is rejected as well.
                            if (len < 1L || len >= 5242881L) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // Both names come from the map key, so a key with separators or ".."
                            // could leave audioDir; the canonical check below rejects that.
                            File destFile = new File(audioDir, fileName + ".wav");
                            File tmpFile = new File(audioDir, fileName + ".wav.download");
                            if (!isWithin(audioDir, destFile) || !isWithin(audioDir, tmpFile)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            Pair pair = new Pair(tmpFile, destFile);
                            // The pair is recorded before writing starts, so a failure during the
                            // copy still lets the catch block delete the partial temporary file.
                            pending.add(pair);
                            InputStream in = conn.getInputStream();
                            try {
                                FileOutputStream out = new FileOutputStream(tmpFile);
                                try {
                                    // If the copy fails, the output stream is closed with the
                                    // error attached and the error is rethrown. The outer handler
                                    // then closes the input stream the same way.
                                    OperationState.copyStream(in, out);
                                } catch (Throwable ex) {
                                    Closeables.closeFinally(out, ex);
                                    throw ex;
                                }
                                out.close();
                            } catch (Throwable t0) {
                                Closeables.closeFinally(in, t0);
                                throw t0;
                            }
                            in.close();
                            // Checks the bytes actually written, which must be at least 44 and at
                            // most 5242880. This is separate from the declared length checked
                            // earlier.
                            long tmpLen = tmpFile.length();
                            if (tmpLen < 44L || tmpLen >= 5242881L) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        } finally {
                            // Runs on both success and failure, so each connection is released
                            // before the next entry is fetched or the catch block runs.
                            conn.disconnect();
                        }
                    }
                    // This second pass starts only after every download has passed its checks, so
                    // no destination is replaced while any file in the batch is still bad.
                    Iterator itr = pending.iterator();
                    while (itr.hasNext()) {
                        Object pairObj = itr.next();
                        Pair innerPair = (Pair) pairObj;
                        File tmp = (File) innerPair.first;
                        File dest = (File) innerPair.second;
                        boolean destExists = dest.exists();
                        if (destExists) {
                            dest.delete();
                        }
                        boolean renamed = tmp.renameTo(dest);
                        if (!renamed) {
                            // A failed rename goes to the catch block. That block deletes only
                            // temporary files, so destinations already renamed earlier in this
                            // loop stay in place.
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }
                    // The revision is written into revisionFile only after every file is in place.
                    FileUtils.writeText(revisionFile, revision);
                    // The result is delivered through the main looper, not on the download thread.
                    // The success path posts kind 0 and the failure path posts kind 1.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new BooleanCallbackTask(result, 0));
                    return;
                } catch (Exception e) {
                    Iterator itr = pending.iterator();
                    while (itr.hasNext()) {
                        Object pObj = itr.next();
                        Pair inner = (Pair) pObj;
                        File f = (File) inner.first;
                        f.delete();
                    }
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new BooleanCallbackTask(result, 1));
                    return;
                }
            }
        }
    }

    /**
     * Resolves both paths canonically, following ".." and symlinks, then requires the file path to
     * start with the base path plus a separator. For a base of /data/audio, /data/audio/a.wav
     * passes, while /data/audio2/a.wav and /data/audio itself fail.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so a sibling folder sharing the same prefix cannot match. A
        // base that already ends in a separator, such as the root, is used as is.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
