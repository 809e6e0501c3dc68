/*
 * Robolectric tests of the update download and install calls, made through Reply.call in mode 1 of
 * the activity's handler. Setup writes a 9 MiB random APK into a temporary folder that a local
 * server serves. The tests read back the server's recorded requests and Range headers, the files
 * left in the cache's updates folder, and the activity the handler starts. A stored partial file,
 * with its checksum in a sidecar file, lets tests check resume, restart and corruption handling.
 */
package app.bridge;

import static app.bridge.Reply.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privirex.game.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calls.MethodCall;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private StandInServer server;
    private byte[] apk;
    private File updates;
    private File part;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 9 << 20 is 9437184 bytes. The fixed seed 7 gives the same bytes on every run, so the
        // last expected byte index, 9437183, never changes.
        apk = new byte[9 << 20];
        new Random(7).nextBytes(apk);
        Files.write(tmp.newFile("app.apk").toPath(), apk);
        // The true flag gives the server whose URL the download accepts; the one-argument server
        // in nonHttpsUrlFails is refused as plain HTTP.
        server = new StandInServer(tmp.getRoot(), true);
        updates = new File(activity.getCacheDir(), "updates");
        // The partial download sits beside the final file name with a .download suffix. Its
        // checksum goes in a second file with .sha256 appended to that name.
        part = new File(updates, "stage-rush-1.2.apk.download");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Reply download() throws Exception {
        // Each download asks for version 1.2 of app.apk from the server.
        return call(activity, 1, "downloadUpdate", "url", server.url() + "/app.apk", "version", "1.2");
    }

    // A partial download of the first 5 MiB (or zeros) with the given stored checksum.
    private void partial(boolean corrupt, String checksum) throws Exception {
        updates.mkdirs();
        // 5 << 20 is 5242880 bytes. The uncorrupted case writes a true prefix of the APK; the
        // corrupt case writes zeros of the same length.
        Files.write(part.toPath(), corrupt ? new byte[5 << 20] : Arrays.copyOf(apk, 5 << 20));
        Files.write(new File(updates, part.getName() + ".sha256").toPath(), checksum.getBytes());
    }

    private String range(int request) {
        // The Range header of the request at that position in the server's log.
        return server.requests.get(request).headers.get("range");
    }

    @Test
    public void downloadUpdateInPartsWithChecksumAndProgress() throws Exception {
        Map reply = (Map) download().value();
        File file = new File(updates, "stage-rush-1.2.apk");
        assertEquals(file.getAbsolutePath(), reply.get("path"));
        assertEquals((long) apk.length, reply.get("size"));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // With 4194304-byte parts, the 9437184-byte file takes three requests: 0-4194303,
        // 4194304-8388607, and the remaining 1048576 bytes as 8388608-9437183.
        assertEquals(Arrays.asList("bytes=0-4194303", "bytes=4194304-8388607", "bytes=8388608-9437183"), Arrays.asList(range(0), range(1), range(2)));
        // The last message sent is a progress call on the update channel with fraction 1.0.
        Object[] last = activity.getMessenger().sent.get(activity.getMessenger().sent.size() - 1);
        assertEquals("stage_rush/app_update", last[0]);
        assertEquals("downloadProgress", ((MethodCall) last[1]).method);
        assertEquals(1.0, ((Map) ((MethodCall) last[1]).arguments).get("fraction"));
        // Only the finished APK remains in the folder; the partial file and its checksum file are
        // gone.
        assertEquals(1, updates.list().length);
    }

    @Test
    public void downloadUpdateResumesFromThePartialFile() throws Exception {
        // The stored checksum matches the real file, so the download resumes at byte 5242880 and
        // the result equals the source byte for byte.
        partial(false, MainActivity.sha256Digest(new File(tmp.getRoot(), "app.apk")));
        assertEquals("success", download().got.get(0));
        assertEquals("bytes=5242880-9437183", range(0));
        assertArrayEquals(apk, Files.readAllBytes(new File(updates, "stage-rush-1.2.apk").toPath()));
    }

    @Test
    public void changedPublishedChecksumDropsThePartialAndStartsOver() throws Exception {
        // A stored checksum of 64 hex digits that differs from the published one. The first
        // request still resumes at 5242880, then a second request starts over from byte 0.
        partial(false, "ab".repeat(32));
        assertEquals("success", download().got.get(0));
        assertEquals("bytes=5242880-9437183", range(0));
        assertEquals("bytes=0-4194303", range(1));
    }

    @Test
    public void corruptPartialFailsAndIsDropped() throws Exception {
        partial(true, MainActivity.sha256Digest(new File(tmp.getRoot(), "app.apk")));
        // Zeros stored under the correct checksum fail the integrity check, and the updates folder
        // is left empty.
        assertEquals(Arrays.asList("UPDATE_DOWNLOAD_FAILED", "Downloaded update failed its integrity check"), download().got);
        assertEquals(0, updates.list().length);
    }

    @Test
    public void nonHttpsUrlFails() throws Exception {
        // An ftp URL is refused before any request reaches the server.
        assertEquals("UPDATE_DOWNLOAD_FAILED", call(activity, 1, "downloadUpdate", "url", "ftp://127.0.0.1/app.apk").got.get(0));
        assertEquals(0, server.requests.size());
        // Over plain HTTP the APK and its checksum header could both be altered on the way.
        try (StandInServer plain = new StandInServer(tmp.getRoot())) {
            assertEquals("UPDATE_DOWNLOAD_FAILED", call(activity, 1, "downloadUpdate", "url", plain.url() + "/app.apk").got.get(0));
            assertEquals(0, plain.requests.size());
        }
    }

    @Test
    public void installDownloadedUpdateStartsTheInstaller() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        updates.mkdirs();
        File file = new File(updates, "stage-rush-1.2.apk");
        Files.write(file.toPath(), new byte[10]);
        // With install permission granted and a file inside updates, the reply reports launched.
        // The started intent points at the file through a content URI, with the package-archive
        // MIME type.
        Map reply = (Map) call(activity, 1, "installDownloadedUpdate", "path", file.getPath()).value();
        assertEquals(Boolean.TRUE, reply.get("launched"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.privirex.game.updates/updates/stage-rush-1.2.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void installWithoutPermissionOpensThePermissionScreen() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // The partial file serves as an existing file in updates. Without install permission, the
        // handler replies permissionRequired and opens the unknown-sources settings screen.
        partial(false, "");
        Map reply = (Map) call(activity, 1, "installDownloadedUpdate", "path", part.getPath()).value();
        assertEquals(Boolean.TRUE, reply.get("permissionRequired"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void installOutsideUpdatesOrMissingFails() throws Exception {
        String outside = tmp.getRoot() + "/app.apk";
        // Both a path outside updates and a call with no path are refused, and no activity is
        // started in either case.
        assertEquals("UPDATE_INSTALL_FAILED", call(activity, 1, "installDownloadedUpdate", "path", outside).got.get(0));
        assertEquals("UPDATE_INSTALL_FAILED", call(activity, 1, "installDownloadedUpdate").got.get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
