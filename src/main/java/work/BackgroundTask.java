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
import java.util.Iterator;
import java.util.Map;
import java.util.Arrays;

import webview.WebViewClientFlutterApi;
import files.FileUtils;

/**
 * The five fields mean different things for each taskKind, and run() casts them back per branch. A
 * constructor must put each value in the slot its branch reads, or run() throws
 * ClassCastException.
 */
public final class BackgroundTask implements Runnable {
    public final Object payload;
    public final Object callback;
    public final Object context;
    public final Object listener;
    public final String tag;
    public final int taskKind;

    // Standard constructor (kind 0)
    public BackgroundTask(WorkFactory context, String tag, functions.Action payload,
                          androidx.lifecycle.MutableLiveData callback, androidx.work.impl.utils.futures.SettableFuture listener) {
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
        // callback and listener to be a File, a Map, a File and a ChannelHost.
        this.taskKind = kind;
        this.context = context;
        this.payload = payload;
        this.callback = callback;
        this.tag = tag;
        this.listener = listener;
    }

    // WebViewClient login request constructor (kind 1)
    public BackgroundTask(WebViewClientFlutterApi context, WebView webView, String header,
                          String origin, String displayName) {
        // Case 1 reads payload as the WebView, tag as the URL, then callback and listener as the
        // two remaining strings, in that order.
        this.taskKind = 1;
        this.context = context;
        this.payload = webView;
        this.tag = header;
        this.callback = origin;
        this.listener = displayName;
    }

    @Override
    public void run() {
        switch (taskKind) {
            case 0: {
                WorkFactory input = (WorkFactory) context;
                functions.Action onResult = (functions.Action) payload;
                String options = tag;
                androidx.lifecycle.MutableLiveData event = (androidx.lifecycle.MutableLiveData) callback;
                androidx.work.impl.utils.futures.SettableFuture work = (androidx.work.impl.utils.futures.SettableFuture) listener;
                // Tracing state is read once, so endSection runs only when beginSection ran.
                boolean useTrace = core.Closeables.isTracing();
                try {
                    if (useTrace) {
                        Trace.beginSection(core.Closeables.traceLabel(options));
                    }
                    // A Throwable from the action goes to both the event and the future instead of
                    // propagating; the outer finally only ends the trace section.
                    try {
                        onResult.invoke();
                        WorkState success = WorkFactory.SUCCESS;
                        event.postValue(success);
                        work.set(success);
                    } catch (Throwable error) {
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
                String url = tag;
                String method = (String) callback;
                String path = (String) listener;
                webview.InstanceRegistry registry = api.registry;
                functions.CallbackFunction resultHolder = new functions.CallbackFunction(18);
                // These getClass calls throw NullPointerException before the instance store is
                // consulted if a required value is null. The method string is not checked.
                registry.getClass();
                webView.getClass();
                url.getClass();
                path.getClass();
                app.dispatch.InstanceManager dispatchManager = registry.manager;
                dispatchManager.getClass();
                webview.InstanceStore store = (webview.InstanceStore) dispatchManager.instanceStore;
                // The channel message is sent only while this client is still in the instance
                // store.
                boolean registered = store.contains(api);
                if (!registered) {
                    new webview.ProxyError("missing-instance-error",
                        "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "");
                } else {
                    messaging.BinaryMessenger messenger = (messaging.BinaryMessenger) dispatchManager.messenger;
                    messaging.MessageCodec codec = dispatchManager.codec();
                    channels.PigeonChannel call = new channels.PigeonChannel(messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest",
                        codec, null);
                    webview.ReplyCallback handler = new webview.ReplyCallback(1, resultHolder);
                    call.send(Arrays.asList(api, webView, url, method, path), handler);
                }
                return;
            }
            case 2: {
                WebViewClientFlutterApi handler = (WebViewClientFlutterApi) context;
                WebView view = (WebView) payload;
                HttpAuthHandler authCallback = (HttpAuthHandler) callback;
                String host = tag;
                String realm = (String) listener;
                webview.InstanceRegistry registry2 = handler.registry;
                functions.CallbackFunction callbackHolder = new functions.CallbackFunction(18);
                // These are the same early null checks as the login branch, here also covering the
                // auth handler and the realm.
                registry2.getClass();
                view.getClass();
                authCallback.getClass();
                host.getClass();
                realm.getClass();
                app.dispatch.InstanceManager dispatchManager2 = registry2.manager;
                dispatchManager2.getClass();
                webview.InstanceStore store2 = (webview.InstanceStore) dispatchManager2.instanceStore;
                boolean registered2 = store2.contains(handler);
                if (!registered2) {
                    new webview.ProxyError("missing-instance-error",
                        "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "");
                } else {
                    messaging.BinaryMessenger messenger2 = (messaging.BinaryMessenger) dispatchManager2.messenger;
                    messaging.MessageCodec codec2 = dispatchManager2.codec();
                    channels.PigeonChannel call2 = new channels.PigeonChannel(messenger2,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest",
                        codec2, null);
                    webview.ReplyCallback handler2 = new webview.ReplyCallback(8, callbackHolder);
                    call2.send(Arrays.asList(handler, view, authCallback, host, realm), handler2);
                }
                return;
            }
            default: {
                // Downloads every audio file to a temporary file first, then moves them all into place
                File tempDir = (File) context;
                Map files = (Map) payload;
                File targetDir = (File) callback;
                String downloadUrl = tag;
                channels.ChannelHost result = (channels.ChannelHost) listener;
                // Pending holds temp/final pairs, so nothing is moved into place until every entry
                // has passed its checks, and the catch block knows which temp files to delete.
                ArrayList pending = new ArrayList();
                try {
                    // The mkdirs result is ignored; a directory that cannot be created shows up
                    // later as a FileOutputStream failure.
                    tempDir.mkdirs();
                    Iterator entries = files.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry) entries.next();
                        String fileName = (String) entry.getKey();
                        String urlStr = (String) entry.getValue();
                        URL url2 = new URL(urlStr);
                        String protocol = url2.getProtocol();
                        // Only http and https are accepted; any other scheme fails the whole
                        // batch.
                        boolean isHttps = protocol.equals("https");
                        if (!isHttps) {
                            String protocol2 = url2.getProtocol();
                            isHttps = protocol2.equals("http");
                        }
                        if (!isHttps) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        URLConnection connection = url2.openConnection();
                        connection.getClass();
                        HttpURLConnection conn = (HttpURLConnection) connection;
                        // The limits are 8 s to connect and 12 s between reads, both in
                        // milliseconds.
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(12000);
                        conn.setInstanceFollowRedirects(true);
                        conn.setRequestProperty("Accept", "audio/wav");
                        conn.setRequestProperty("User-Agent", "SampleClient/Android");
                        conn.setRequestProperty("X-Pinggy-No-Screen", "1");
                        try {
                            int code = conn.getResponseCode();
                            // Only 2xx statuses pass; anything else aborts the batch.
                            if (code < 200 || code >= 300) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            long len = conn.getContentLengthLong();
                            // The declared length must be from 1 byte to 5 MiB inclusive (5242881
                            // = 5 * 1048576 + 1). An unknown length reports -1 and is rejected.
                            if (len < 1L || len >= 5242881L) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // Both names come from the map key, so a key with separators or ".."
                            // could leave tempDir; the canonical check below rejects that.
                            File destFile = new File(tempDir, fileName + ".wav");
                            File tmpFile = new File(tempDir, fileName + ".wav.download");
                            if (!isWithin(tempDir, destFile) || !isWithin(tempDir, tmpFile)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            tuples.Pair pair = new tuples.Pair(tmpFile, destFile);
                            pending.add(pair);
                            InputStream in = conn.getInputStream();
                            try {
                                // The nested blocks close out, then in, on failure. closeFinally
                                // attaches any close error to the original exception before it is
                                // rethrown.
                                FileOutputStream out = new FileOutputStream(tmpFile);
                                try {
                                    in.getClass();
                                    base.OperationState.copyStream(in, out);
                                } catch (Throwable ex) {
                                    core.Closeables.closeFinally(out, ex);
                                    throw ex;
                                }
                                out.close();
                            } catch (Throwable t0) {
                                core.Closeables.closeFinally(in, t0);
                                throw t0;
                            }
                            in.close();
                            // The written size is checked again because the bytes received need
                            // not match the declared length; the upper bound is the same 5 MiB
                            // limit.
                            long tmpLen = tmpFile.length();
                            if (tmpLen < 44L || tmpLen >= 5242881L) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                        } finally {
                            conn.disconnect();
                        }
                    }
                    // This pass runs only after every download succeeded. An existing target is
                    // deleted first because renameTo can fail when the destination exists.
                    java.util.Iterator itr = pending.iterator();
                    while (itr.hasNext()) {
                        Object pairObj = itr.next();
                        tuples.Pair innerPair = (tuples.Pair) pairObj;
                        File tmp = (File) innerPair.first;
                        File dest = (File) innerPair.second;
                        boolean destExists = dest.exists();
                        if (destExists) {
                            dest.delete();
                        }
                        boolean renamed = tmp.renameTo(dest);
                        // A failed rename aborts the batch; files renamed earlier in this loop
                        // stay where they were moved.
                        if (!renamed) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                    }
                    // downloadUrl is written into targetDir only after every file is in place.
                    FileUtils.writeText(targetDir, downloadUrl);
                    // The result is posted to the main looper: 0 on success, 1 on failure.
                    android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                    mainHandler.post(new app.bridge.BooleanCallbackTask(result, 0));
                    return;
                } catch (Exception e) {
                    java.util.Iterator itr2 = pending.iterator();
                    while (itr2.hasNext()) {
                        Object pObj = itr2.next();
                        tuples.Pair inner = (tuples.Pair) pObj;
                        File f = (File) inner.first;
                        f.delete();
                    }
                    android.os.Handler mainHandler2 = new android.os.Handler(android.os.Looper.getMainLooper());
                    mainHandler2.post(new app.bridge.BooleanCallbackTask(result, 1));
                    return;
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The separator is appended so a sibling such as
     * "/data/audio2" does not pass for base "/data/audio", and the base itself does not pass
     * either.
     */
    private static boolean isWithin(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
