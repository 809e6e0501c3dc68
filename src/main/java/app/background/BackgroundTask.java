/*
 * Runs one of several jobs on a worker thread, chosen by `kind`, using up to four untyped
 * arguments whose meaning depends on that kind. Kind 0 reschedules WorkManager work, kind 1
 * initialises a Firebase app and completes a task with its info, and kind 2 forwards an error to a
 * result target. Kinds 3 to 6 relay WebViewClient events to Dart over Pigeon channels. Any other
 * kind downloads an APK in resumable chunks of up to 4 MiB, keeps the published SHA-256 beside the
 * partial file, checks size and hash, renames it to the final APK and posts the outcome to the
 * main looper. Callers must put each argument in the position the chosen branch casts it from, or
 * `run` throws ClassCastException.
 */
package app.background;

import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import com.privirex.game.MainActivity;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import appcore.AppInstance;
import appcore.AppOptions;
import bridge.MainThreadAction;
import bridge.ProxyRegistrar;
import channels.PigeonChannel;
import common.Helpers;
import dispatch.MainThreadCallback;
import files.FileUtils;
import firebase.AppInfoTask;
import firebase.FirebaseCoreBridge;
import firebase.InitializedAppInfo;
import firebase.OptionsMessage;
import functions.CallbackFunction;
import messaging.BinaryMessenger;
import messaging.MessageCodec;
import results.ResultForwarder;
import runtime.LongHolder;
import support.Checks;
import support.PatternMatch;
import tasks.CompletionSource;
import text.GroupValueList;
import text.StringUtils;
import webview.InstanceRegistry;
import webview.ProxyError;
import webview.ReplyCallback;
import webview.WebViewClientApi;
import webview.WebViewClientImpl;

/**
 * A single Runnable type whose job is picked at run time by `kind`, so callers can queue very
 * different work through one class.
 */
public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch in `run`: 0 to 6 have dedicated cases, and every other value falls into
     * the APK download.
     */
    public final int kind;

    /**
     * The four argument slots are cast differently in each branch; for the download, for example,
     * they are the URL text, the version string, the activity and the result target.
     */
    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    /**
     * Arguments are stored in the order given; the kind comes last, after the four payload values.
     */
    public BackgroundTask(Object obj, Object obj2, Object obj3, Object obj4, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    @SuppressWarnings("unchecked")
                    List<Scheduler> schedulers = (List<Scheduler>) this.first;
                    WorkGenerationalId workId = (WorkGenerationalId) this.second;
                    Configuration settings = (Configuration) this.third;
                    WorkDatabase database = (WorkDatabase) this.fourth;
                    // Every scheduler cancels the same work spec id first, so nothing stays queued
                    // under an old scheduling before the list is scheduled again.
                    for (Scheduler scheduler : schedulers) {
                        scheduler.cancel(workId.getWorkSpecId());
                    }
                    // Runs after the cancel loop, so the database's pending work is handed to the
                    // same schedulers just cleared.
                    Schedulers.schedule(settings, database, schedulers);
                    return;
                }
                case 1: {
                    FirebaseCoreBridge plugin = (FirebaseCoreBridge) this.first;
                    OptionsMessage options = (OptionsMessage) this.second;
                    String appName = (String) this.third;
                    CompletionSource completion = (CompletionSource) this.fourth;
                    // Any failure in this block, including an empty API key or app id, completes
                    // the task with that exception instead of leaving it pending.
                    try {
                        String apiKey = options.apiKey;
                        Checks.checkNotEmpty(apiKey, "ApiKey must be set.");
                        String appId = options.appId;
                        Checks.checkNotEmpty(appId, "ApplicationId must be set.");
                        String databaseUrl = options.databaseUrl;
                        String messagingSenderId = options.messagingSenderId;
                        String projectId = options.projectId;
                        String storageBucket = options.storageBucket;
                        String trackingId = options.trackingId;
                        String extraOption = options.extraOption;
                        // Arguments are positional and follow AppOptions' constructor order, not
                        // the order the fields were read above: appId, apiKey, databaseUrl,
                        // trackingId, messagingSenderId, storageBucket, extraOption, projectId.
                        AppOptions appOptions = new AppOptions(appId, apiKey, databaseUrl, trackingId,
                                messagingSenderId, storageBucket, extraOption, projectId);
                        try {
                            Looper.prepare();
                        } catch (Exception ignored) {
                            // The thread may already have a looper.
                        }
                        String authDomain = options.authDomain;
                        // The auth domain goes into a static map keyed by app name, so a later
                        // initialisation under the same name replaces the earlier value.
                        if (authDomain != null) {
                            FirebaseCoreBridge.authDomains.put(appName, authDomain);
                        }
                        AppInstance app = AppInstance.initialize(plugin.context, appName, appOptions);
                        CompletionSource infoSource = new CompletionSource();
                        // App info is built on the Flutter Firebase cached thread pool through a
                        // separate completion source, and its result becomes this task's result.
                        FlutterFirebasePlugin.cachedThreadPool.execute(new AppInfoTask(plugin, app, infoSource));
                        completion.setResult((InitializedAppInfo) Helpers.await(infoSource.task));
                    } catch (Exception e) {
                        completion.setException(e);
                    }
                    return;
                }
                // The error goes to the forwarder's `target`, not to the forwarder itself; the
                // fourth slot is passed as the error details.
                case 2: {
                    ResultForwarder forwarder = (ResultForwarder) this.first;
                    String code = (String) this.second;
                    String message = (String) this.third;
                    ((ResultForwarder) forwarder.target).error(code, message, this.fourth);
                    return;
                }
                // Cases 3 to 6 share one shape: client, WebView and two event values in, one
                // message out on the channel named after the event.
                case 3: {
                    WebViewClientImpl client = (WebViewClientImpl) this.first;
                    WebView webView = (WebView) this.second;
                    Message dontResend = (Message) this.third;
                    Message resend = (Message) this.fourth;
                    WebViewClientApi api = client.api;
                    CallbackFunction callback = new CallbackFunction(18);
                    ProxyRegistrar registrar = api.registrar;
                    // If the instance registry doesn't hold this client, the branch returns
                    // without sending anything, so the local callback is never used.
                    if (!((InstanceRegistry) registrar.instanceRegistry).containsInstance(client)) {
                        new ProxyError("missing-instance-error", "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.", "");
                        return;
                    }
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    // The message list is client, WebView, then the two event arguments, in that
                    // order.
                    new PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", codec, null)
                            .send(Arrays.asList(client, webView, dontResend, resend), new ReplyCallback(9, callback));
                    return;
                }
                // Same flow as case 3, for the SSL error event with its handler and error.
                case 4: {
                    WebViewClientImpl client = (WebViewClientImpl) this.first;
                    WebView webView = (WebView) this.second;
                    SslErrorHandler handler = (SslErrorHandler) this.third;
                    SslError error = (SslError) this.fourth;
                    WebViewClientApi api = client.api;
                    CallbackFunction callback = new CallbackFunction(18);
                    ProxyRegistrar registrar = api.registrar;
                    if (!((InstanceRegistry) registrar.instanceRegistry).containsInstance(client)) {
                        new ProxyError("missing-instance-error", "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.", "");
                        return;
                    }
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    new PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", codec, null)
                            .send(Arrays.asList(client, webView, handler, error), new ReplyCallback(10, callback));
                    return;
                }
                // Same flow as case 3, for a failed resource request with its error.
                case 5: {
                    WebViewClientImpl client = (WebViewClientImpl) this.first;
                    WebView webView = (WebView) this.second;
                    WebResourceRequest request = (WebResourceRequest) this.third;
                    WebResourceError error = (WebResourceError) this.fourth;
                    WebViewClientApi api = client.api;
                    CallbackFunction callback = new CallbackFunction(18);
                    ProxyRegistrar registrar = api.registrar;
                    if (!((InstanceRegistry) registrar.instanceRegistry).containsInstance(client)) {
                        new ProxyError("missing-instance-error", "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.", "");
                        return;
                    }
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    new PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", codec, null)
                            .send(Arrays.asList(client, webView, request, error), new ReplyCallback(6, callback));
                    return;
                }
                // Same flow as case 3, for an HTTP error response with its request and response.
                case 6: {
                    WebViewClientImpl client = (WebViewClientImpl) this.first;
                    WebView webView = (WebView) this.second;
                    WebResourceRequest request = (WebResourceRequest) this.third;
                    WebResourceResponse response = (WebResourceResponse) this.fourth;
                    WebViewClientApi api = client.api;
                    CallbackFunction callback = new CallbackFunction(18);
                    ProxyRegistrar registrar = api.registrar;
                    if (!((InstanceRegistry) registrar.instanceRegistry).containsInstance(client)) {
                        new ProxyError("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.", "");
                        return;
                    }
                    BinaryMessenger messenger = (BinaryMessenger) registrar.messenger;
                    MessageCodec codec = registrar.getCodec();
                    new PigeonChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", codec, null)
                            .send(Arrays.asList(client, webView, request, response), new ReplyCallback(29, callback));
                    return;
                }
                // Handles every kind not matched above, downloading the update APK and resuming
                // from any partial file in the cache.
                default: {
                    String urlText = (String) this.first;
                    String version = (String) this.second;
                    MainActivity activity = (MainActivity) this.third;
                    channels.ChannelHost result = (channels.ChannelHost) this.fourth;
                    HttpURLConnection connection = null;
                    try {
                        URL url = new URL(urlText);
                        // Only https URLs pass; any other scheme throws, and the outer catch
                        // reports that failure to the main thread.
                        if (!Objects.equals(url.getProtocol(), "https")) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        Pattern unsafeChars = Pattern.compile("[^0-9A-Za-z._-]");
                        // Each character outside letters, digits, dot, underscore and hyphen
                        // becomes '_', so "1.2 beta/3" gives "1.2_beta_3" and the version can't
                        // leave the updates directory.
                        String safeVersion = unsafeChars.matcher(version).replaceAll("_");
                        File updatesDir = new File(activity.getCacheDir(), "updates");
                        updatesDir.mkdirs();
                        // The three names share one stem: the finished APK, the partial download,
                        // and the checksum kept beside the partial file.
                        File apkFile = new File(updatesDir, "stage-rush-" + safeVersion + ".apk");
                        File partFile = new File(updatesDir, "stage-rush-" + safeVersion + ".apk.download");
                        File checksumFile = new File(updatesDir, "stage-rush-" + safeVersion + ".apk.download.sha256");
                        Pattern checksumPattern = Pattern.compile("[a-f0-9]{64}");
                        // A stored checksum is read only when the partial file also exists, since
                        // it only describes that partial file.
                        File storedChecksumFile = partFile.isFile() && checksumFile.isFile() ? checksumFile : null;
                        String expectedChecksum = null;
                        if (storedChecksumFile != null) {
                            String stored = StringUtils.trim(FileUtils.readText(storedChecksumFile)).toString();
                            if (stored != null) {
                                String lower = stored.toLowerCase(Locale.ROOT);
                                // The checksum is lowercased first, then it must be exactly 64 hex
                                // characters; anything else leaves it unset.
                                if (checksumPattern.matcher(lower).matches()) {
                                    expectedChecksum = lower;
                                }
                            }
                        }
                        // From here on an empty string means that no checksum is known yet.
                        if (expectedChecksum == null) {
                            expectedChecksum = "";
                        }
                        // A partial download without a stored checksum cannot be verified, so it is dropped.
                        if (partFile.isFile() && expectedChecksum.length() == 0) {
                            partFile.delete();
                            checksumFile.delete();
                        } else if (!partFile.isFile()) {
                            checksumFile.delete();
                            expectedChecksum = "";
                        }
                        // The byte count lives in a mutable holder because the download loop
                        // updates it and it is also handed to the main-thread action on success.
                        LongHolder downloaded = new LongHolder();
                        // The resume point is the current length of the partial file, or 0 when
                        // there is none.
                        downloaded.value = partFile.isFile() ? partFile.length() : 0L;
                        // Starting at 0 makes the first read report progress at once.
                        long lastProgressAt = 0L;
                        // -1 until the full size of the APK is known.
                        long total = -1L;
                        // Each pass of the outer loop fetches one chunk; restarting it resets
                        // `attempt`, so the five-try limit applies per chunk.
                        download:
                        while (true) {
                            int attempt = 0;
                            while (true) {
                                // Completion is checked before each request; with total 10,000,000
                                // and 10,000,000 bytes held, no request is made and the file is
                                // verified.
                                if (total >= 0L && downloaded.value >= total) {
                                    // The download must end exactly at the total and be larger
                                    // than 1,000,000 bytes; an 800,000-byte APK is rejected even
                                    // when it is complete.
                                    if (downloaded.value != total || downloaded.value <= 1000000L) {
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                    if (expectedChecksum.length() <= 0) {
                                        throw new IllegalArgumentException("Update checksum is missing");
                                    }
                                    // A hash mismatch deletes the partial file and its checksum,
                                    // so the next run starts from byte 0.
                                    if (!Objects.equals(MainActivity.sha256Digest(partFile), expectedChecksum)) {
                                        partFile.delete();
                                        checksumFile.delete();
                                        throw new IllegalStateException("Downloaded update failed its integrity check");
                                    }
                                    // Any older APK of the same version is removed first so the
                                    // rename can take its place.
                                    if (apkFile.exists()) {
                                        apkFile.delete();
                                    }
                                    if (!partFile.renameTo(apkFile)) {
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                    checksumFile.delete();
                                    // The APK and the byte counter are handed to the main looper,
                                    // so the result target is only called there.
                                    new Handler(Looper.getMainLooper()).post(new MainThreadAction(result, apkFile, downloaded, 9));
                                    return;
                                }
                                // Each request asks for at most 4 MiB.
                                long rangeEnd = total > 0L
                                        ? Math.min(total - 1L, downloaded.value + 4194303L)
                                        : downloaded.value + 4194303L;
                                // Each request opens a new connection; the catch below counts
                                // failures for this chunk.
                                try {
                                    connection = (HttpURLConnection) url.openConnection();
                                    connection.setConnectTimeout(15000);
                                    connection.setReadTimeout(35000);
                                    connection.setInstanceFollowRedirects(true);
                                    // Identity encoding is requested so the byte counts and the
                                    // Range offsets refer to the raw APK bytes, not to a
                                    // compressed body.
                                    connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                                    connection.setRequestProperty("Accept-Encoding", "identity");
                                    connection.setRequestProperty("User-Agent", "DenCardX/Android");
                                    connection.setRequestProperty("X-Pinggy-No-Screen", "1");
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("bytes=");
                                    builder.append(downloaded.value);
                                    builder.append('-');
                                    builder.append(rangeEnd);
                                    // With 0 bytes held and the size unknown, the header is
                                    // "bytes=0-4194303"; with 8,388,608 held of 10,000,000 it is
                                    // "bytes=8388608-9999999".
                                    connection.setRequestProperty("Range", builder.toString());
                                    int responseCode = connection.getResponseCode();
                                    // 206 is always accepted, but 200 only at offset 0: a full
                                    // body sent after 5,000 bytes were already held would
                                    // otherwise be appended after them.
                                    if (responseCode != HttpURLConnection.HTTP_PARTIAL && (responseCode != HttpURLConnection.HTTP_OK || downloaded.value != 0L)) {
                                        throw new IllegalArgumentException("Update server cannot resume the download (HTTP " + responseCode + ")");
                                    }
                                    String contentRange = connection.getHeaderField("Content-Range");
                                    long newTotal;
                                    if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                                        // For a 200 reply the total is the body length, which must
                                        // lie between 1 byte and 500 MiB; an unknown length of -1
                                        // fails this check.
                                        total = connection.getContentLengthLong();
                                        if (1L > total || total >= 524288001L) {
                                            throw new IllegalArgumentException("Failed requirement.");
                                        }
                                        newTotal = total;
                                    } else {
                                        // A header such as "bytes 0-4194303/10000000" yields start
                                        // 0, last byte 4194303 and total 10000000.
                                        Pattern rangePattern = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                                        if (contentRange == null) {
                                            contentRange = "";
                                        }
                                        Matcher matcher = rangePattern.matcher(contentRange);
                                        PatternMatch match = !matcher.matches() ? null : new PatternMatch(matcher, contentRange);
                                        if (match == null) {
                                            throw new IllegalStateException("Invalid update Content-Range");
                                        }
                                        long rangeStart = Long.parseLong((String) ((GroupValueList) match.getGroupValues()).get(1));
                                        long rangeLast = Long.parseLong((String) ((GroupValueList) match.getGroupValues()).get(2));
                                        newTotal = Long.parseLong((String) ((GroupValueList) match.getGroupValues()).get(3));
                                        // The server must resume exactly at the held offset with a
                                        // non-empty range, otherwise bytes would be skipped or
                                        // repeated in the file.
                                        if (rangeStart != downloaded.value || rangeLast < rangeStart) {
                                            throw new IllegalArgumentException("Failed requirement.");
                                        }
                                        if (1L > newTotal || newTotal >= 524288001L) {
                                            throw new IllegalArgumentException("Failed requirement.");
                                        }
                                        // On the first response `total` is still -1, so the size
                                        // is only compared with one seen earlier in this run.
                                        if (total > 0L && total != newTotal) {
                                            throw new IllegalArgumentException("Failed requirement.");
                                        }
                                    }
                                    total = newTotal;
                                    // A published checksum counts only if, once trimmed and
                                    // lowercased, it is 64 hex characters.
                                    String checksumHeader = connection.getHeaderField("X-Apk-Sha256");
                                    String publishedChecksum = null;
                                    if (checksumHeader != null) {
                                        String trimmed = StringUtils.trim(checksumHeader).toString();
                                        if (trimmed != null) {
                                            publishedChecksum = trimmed.toLowerCase(Locale.ROOT);
                                            if (!checksumPattern.matcher(publishedChecksum).matches()) {
                                                publishedChecksum = null;
                                            }
                                        }
                                    }
                                    if (publishedChecksum != null) {
                                        // A different published checksum means the cached part
                                        // belongs to another build: state is reset and the throw
                                        // is caught below, so the next attempt restarts from byte
                                        // 0 with the size unknown.
                                        if (expectedChecksum.length() > 0 && !Objects.equals(expectedChecksum, publishedChecksum)) {
                                            partFile.delete();
                                            checksumFile.delete();
                                            downloaded.value = 0L;
                                            expectedChecksum = "";
                                            total = -1L;
                                            throw new IllegalStateException("Published update changed while a previous download was cached");
                                        }
                                        // The first valid checksum seen is adopted and written to
                                        // disk, so a later run can resume and still verify the
                                        // file.
                                        if (expectedChecksum.length() == 0) {
                                            expectedChecksum = publishedChecksum;
                                            FileUtils.writeText(checksumFile, publishedChecksum);
                                        }
                                    }
                                    // A partial file longer than the published size can't be
                                    // resumed, so state is reset the same way and the attempt
                                    // retried.
                                    if (downloaded.value > newTotal) {
                                        partFile.delete();
                                        checksumFile.delete();
                                        downloaded.value = 0L;
                                        expectedChecksum = "";
                                        total = -1L;
                                        throw new IllegalStateException("Partial update is larger than the published APK");
                                    }
                                    long partLength = connection.getContentLengthLong();
                                    // Each chunk's body must be 1 to 4194304 bytes, the same cap
                                    // as the Range; a 200 reply therefore passes only when the
                                    // whole APK fits in one chunk.
                                    if (1L > partLength || partLength > 4194304L) {
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                    long received = 0L;
                                    try (InputStream input = connection.getInputStream();
                                         FileOutputStream output = new FileOutputStream(partFile, downloaded.value > 0L)) {
                                        byte[] buffer = new byte[65536];
                                        while (received < partLength) {
                                            // Each read is limited by both the buffer size and the
                                            // bytes left in this chunk, so nothing past the
                                            // promised length is written.
                                            int read = input.read(buffer, 0, (int) Math.min(65536L, partLength - received));
                                            if (read < 0) {
                                                break;
                                            }
                                            output.write(buffer, 0, read);
                                            received += read;
                                            // The counter grows per read, so bytes written before
                                            // a failed chunk stay counted and on disk, and the
                                            // retry's Range begins after them.
                                            downloaded.value += read;
                                            long now = System.currentTimeMillis();
                                            // Progress is reported at most every 180 ms, and always on completion.
                                            if (now - lastProgressAt >= 180L || downloaded.value == newTotal) {
                                                lastProgressAt = now;
                                                activity.postDownloadProgress(downloaded.value, newTotal);
                                            }
                                        }
                                    }
                                    // A stream that ends early throws, which sends this chunk
                                    // through the retry path.
                                    if (received != partLength) {
                                        throw new IllegalArgumentException("Update connection ended before the current part was complete");
                                    }
                                } catch (Exception attemptError) {
                                    attempt++;
                                    if (attempt < 5) {
                                        // The delay grows with the try count: 350, 700, 1050 and
                                        // 1400 ms after failures one to four; a fifth failure
                                        // rethrows to the outer handler.
                                        Thread.sleep(attempt * 350L);
                                        if (connection != null) {
                                            connection.disconnect();
                                        }
                                        continue;
                                    }
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                    throw attemptError;
                                }
                                // On success the connection is closed and the outer loop fetches
                                // the next chunk or finishes.
                                connection.disconnect();
                                continue download;
                            }
                        }
                    } catch (Exception failure) {
                        // Every failure, from a bad URL to a failed hash check, is reported on the
                        // main looper together with the result target.
                        new Handler(Looper.getMainLooper()).post(new MainThreadCallback(12, result, failure));
                    } finally {
                        // `connection` still refers to the last connection opened, so it is closed
                        // on every exit path, including one that was already closed.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable from a branch is rethrown unchanged, so checked exceptions escape
            // `run` without being wrapped; `sneakyThrow` always throws, so its return value is
            // never used.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and not checked at run time, so the original throwable keeps its
        // own type.
        throw (T) thrown;
    }
}
