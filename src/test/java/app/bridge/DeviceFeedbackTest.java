/*
 * Robolectric tests of mode 0 of the handler. They cover notification permission state, the app
 * notification settings screen, card sounds, the turn signal's vibration and haptic feedback, and
 * syncing an audio pack from a local server into the files dir's audio folder. Every call goes
 * through Reply.call. Playback is observed through ShadowMediaPlayer's create listener and waited
 * for with Reply.until.
 */
package app.bridge;

import static app.bridge.Reply.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privirex.game.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import files.FileUtils;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceFeedbackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private File audioDir;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audioDir = new File(activity.getFilesDir(), "stage_rush_audio");
    }

    // The required sounds (and any extra names), each served as a 100-byte file unless missing.
    private Map<String, Object> pack(String base, String... extra) throws Exception {
        // The LinkedHashMap keeps the five required names first, in order, then the extras. Files
        // are written only for the required names, so an extra is served only if the test writes
        // its file itself.
        Map<String, Object> files = new LinkedHashMap<>();
        for (String name : new String[] {"turnDing", "cardTake", "cardPlace", "cardDeal", "cardShuffle"}) {
            Files.write(new File(tmp.getRoot(), name + ".wav").toPath(), new byte[100]);
            files.put(name, base + "/" + name + ".wav");
        }
        for (String name : extra) {
            files.put(name, base + "/" + name + ".wav");
        }
        return files;
    }

    @Test
    public void statusPermissionsAndCanVibrate() throws Exception {
        Map state = (Map) call(activity, 0, "signalStatus").value();
        assertEquals(Boolean.TRUE, state.get("notificationPermissionRequired"));
        // A fresh activity reports the notification permission as needed and not yet granted.
        assertEquals(Boolean.FALSE, state.get("notificationsGranted"));
        assertEquals(state.get("hasVibrator"), call(activity, 0, "canVibrate").value());
        // Requesting the permissions replies with the same state map and asks for
        // POST_NOTIFICATIONS.
        assertEquals(state, call(activity, 0, "requestSignalPermissions").value());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void openSignalSettingsStartsTheAppNotificationScreen() throws Exception {
        assertEquals(null, call(activity, 0, "openSignalSettings").value());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void playCardSoundPlaysThePackFileElseSynthesizes() throws Exception {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // The listener keeps the shadow of each MediaPlayer created, so player[0] stays null if
        // nothing is played from a file.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = shadow);
        // With no pack file present, the sound comes from the other path. The 200 ms sleep gives
        // any player time to appear before the test asserts that none was made.
        call(activity, 0, "playCardSound", "kind", "shuffle");
        Thread.sleep(200);
        assertEquals(null, player[0]);
        File wav = new File(audioDir, "cardShuffle.wav");
        audioDir.mkdirs();
        Files.write(wav.toPath(), new byte[100]);
        // Registers media info for the file's path so the shadow player can prepare and start it.
        // The requested volume of 0.5 then shows as the left volume.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(100, 0));
        call(activity, 0, "playCardSound", "kind", "shuffle", "volume", 0.5);
        Reply.until(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(0.5f, player[0].getLeftVolume(), 0f);
    }

    @Test
    public void turnSignalVibratesConfirmsAndRepliesTheState() throws Exception {
        assertEquals(activity.getDeviceFeedbackState(), call(activity, 0, "turnSignal").value());
        // The pattern waits 0 ms, vibrates 75, waits 45 and vibrates 125. The decor view records
        // haptic constant 16.
        assertArrayEquals(new long[] {0, 75, 45, 125}, shadowOf(activity.getVibrator()).getPattern());
        assertEquals(16, shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void syncAudioPackInstallsFilesAndRevision() throws Exception {
        try (StandInServer server = new StandInServer(tmp.getRoot())) {
            Files.write(new File(tmp.getRoot(), "emojiFire.wav").toPath(), new byte[100]);
            Map<String, Object> files = pack(server.url(), "emojiFire");
            // Five required sounds plus emojiFire make six wav files, and revision.txt brings the
            // count to seven entries.
            assertEquals(Boolean.TRUE, call(activity, 0, "syncAudioPack", "revision", "r1", "files", files).value());
            assertEquals(7, audioDir.list().length);
            assertEquals("r1", FileUtils.readText(new File(audioDir, "revision.txt")));
            assertEquals(100, new File(audioDir, "emojiFire.wav").length());
            // Closing the server before the second sync shows that an up-to-date revision needs no
            // download.
            server.close();
            // Up to date: nothing to download.
            assertEquals(Boolean.TRUE, call(activity, 0, "syncAudioPack", "revision", "r1", "files", files).value());
        }
    }

    @Test
    public void syncAudioPackRefusesBlankRevisionMissingSoundOrUnknownKey() throws Exception {
        Map<String, Object> files = pack("http://127.0.0.1:9");
        // A revision made only of whitespace is refused.
        assertEquals(Boolean.FALSE, call(activity, 0, "syncAudioPack", "revision", " ", "files", files).value());
        Map<String, Object> missing = new HashMap<>(files);
        // Dropping one required sound refuses the pack, and so does a name outside the known set,
        // such as emojiUnknown.
        missing.remove("cardDeal");
        assertEquals(Boolean.FALSE, call(activity, 0, "syncAudioPack", "revision", "r1", "files", missing).value());
        assertEquals(Boolean.FALSE, call(activity, 0, "syncAudioPack", "revision", "r1", "files", pack("http://127.0.0.1:9", "emojiUnknown")).value());
    }

    @Test
    public void syncAudioPackFailedDownloadLeavesNoFile() throws Exception {
        try (StandInServer server = new StandInServer(tmp.getRoot())) {
            // The last file is not served.
            Map<String, Object> files = pack(server.url(), "emojiFire");
            assertEquals(Boolean.FALSE, call(activity, 0, "syncAudioPack", "revision", "r1", "files", files).value());
            assertEquals(0, audioDir.list().length);
        }
    }
}
