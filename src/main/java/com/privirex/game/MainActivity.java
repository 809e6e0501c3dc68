/*
 * Hosts the game's Android activity and connects it to three named method channels, each served by
 * a SignalMethodHandler built with this activity and a mode number. The remaining public methods
 * provide device services: hashing files, reading vibrator, volume, notification and haptic state,
 * playing stored WAV clips on a background thread, posting download progress to the main thread,
 * and scheduling room-notification checks with WorkManager. Both scheduling paths get WorkManager
 * through getWorkManager, which initializes it first if no instance exists yet.
 */
package com.privirex.game;

import channels.MethodChannel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import collections.CollectionUtils;

import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;

import androidx.work.WorkManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import java.util.concurrent.TimeUnit;

import collections.ListUtils;

import app.bridge.SoundPlayTask;

import tuples.Pair;

import host.HostActivity;

import messaging.BinaryMessenger;

import app.bridge.SignalMethodHandler;

public final class MainActivity extends HostActivity {

    public final String deviceFeedbackChannel = "stage_rush/device_feedback";
    public final String appUpdateChannel = "stage_rush/app_update";
    public final String roomNotificationsChannel = "stage_rush/room_notifications";
    public final int requestCode = 6701;
    /**
     * Only the update channel is kept in a field; the other two channels are created, given their
     * handlers and not stored.
     */
    public MethodChannel appUpdateMethodChannel;

    // The host calls this once the activity is created: one handler per channel, by mode.
    @Override
    protected void configureChannels(BinaryMessenger messenger) {
        new MethodChannel(messenger, this.deviceFeedbackChannel).setMethodCallHandler(new SignalMethodHandler(this, 0));
        this.appUpdateMethodChannel = new MethodChannel(messenger, this.appUpdateChannel);
        this.appUpdateMethodChannel.setMethodCallHandler(new SignalMethodHandler(this, 1));
        new MethodChannel(messenger, this.roomNotificationsChannel).setMethodCallHandler(new SignalMethodHandler(this, 2));
    }

    // Computes the SHA-256 digest of the file and joins its bytes into a string.
    public static String sha256Digest(File file) throws IOException, NoSuchAlgorithmException {
        // The file is read in 128 KiB chunks through an 8 KiB buffered stream, and each chunk is
        // fed to the digest until read returns -1.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        BufferedInputStream input = new BufferedInputStream(new FileInputStream(file), 8192);

        try {
            byte[] buffer = new byte[131072];

            while (true) {
                int bytesRead = input.read(buffer);
                if (bytesRead < 0) {
                    break;
                }
                digest.update(buffer, 0, bytesRead);
            }
        } catch (Throwable e) {
            // On any failure the stream is closed through closeFinally together with the original
            // exception, which then propagates. On success the stream is closed after the loop
            // instead.
            try {
                throw e;
            } finally {
                core.Closeables.closeFinally(input, e);
            }
        }
        input.close();

        byte[] hashBytes = digest.digest();

        // Formatting the bytes as a positive BigInteger with %064x gives 64 lowercase hex digits
        // and keeps leading zeros, so a digest whose first byte is 0x00 still yields a string
        // starting with "00".
        return String.format("%064x", new java.math.BigInteger(1, hashBytes));
    }

    public final Vibrator getVibrator() {
        // On API 31 (S) and later the default vibrator comes from VibratorManager. Older releases
        // get the Vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ((VibratorManager) this.getSystemService("vibrator_manager")).getDefaultVibrator();
        } else {
            return (Vibrator) this.getSystemService("vibrator");
        }
    }

    // Enqueues a one-time room notification check that requires a network connection.
    public final void enqueueRoomInvitationsNow() {
        // The trigger set is empty, so no content-URI triggers apply. With the other flags false,
        // a network connection is the only requirement.
        LinkedHashSet triggers = new LinkedHashSet<>();
        Set requiredTriggers = ListUtils.toSet(triggers);
        Constraints constraints =
                new Constraints(
                        NetworkType.CONNECTED,
                        false,
                        false,
                        false,
                        false,
                        -1L,
                        -1L,
                        requiredTriggers);
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(RoomNotificationWorker.class);
        builder.setConstraints(constraints);
        OneTimeWorkRequest request = builder.build();
        WorkManager workManager = this.getWorkManager();
        List requests = Arrays.asList(request);
        // REPLACE cancels any pending or running work under this name, so repeated calls leave one
        // check queued.
        workManager.enqueueUniqueWork("stage-rush-room-invitations-now", ExistingWorkPolicy.REPLACE, requests);
    }

    public final boolean playStageAudio(String name, double volume) {
        // For name "intro" this resolves to filesDir/stage_rush_audio/intro.wav.
        File audioFile = new File(new File(this.getFilesDir(), "stage_rush_audio"), name.concat(".wav"));
        // 44 bytes is the size of a WAV header
        if (audioFile.isFile() && audioFile.length() >= 44L) {
            // Playback runs on its own thread. A true result means only that a large enough file
            // existed and a thread was started, not that the sound finished.
            new Thread(new SoundPlayTask(audioFile, volume, 1)).start();
            return true;
        } else {
            return false;
        }
    }

    public final void postDownloadProgress(long received, long total) {
        double fraction;
        // A zero or negative total would make the division meaningless, so it yields 0.0. For
        // example, 512 received of 2048 gives 0.25, while total 0 gives 0.0.
        if (total > 0L) {
            fraction = (double) received / (double) total;
        } else {
            fraction = 0.0;
        }

        Map progress =
                CollectionUtils.mapOf(
                        new Pair[] {
                            new Pair("received", received),
                            new Pair("total", total),
                            new Pair("fraction", Math.max(fraction, 0.0))
                        });

        // The progress map goes to MainThreadCallback through the main looper, so that callback
        // runs on the UI thread whichever thread called this method.
        new Handler(Looper.getMainLooper()).post(new dispatch.MainThreadCallback(13, this, progress));
    }

    // Returns the work manager, initializing it with a default configuration if needed.
    public final WorkManager getWorkManager() {
        WorkManager workManager;

        try {
            Context ctx = this.getApplicationContext();

            // getInstance throws IllegalStateException when WorkManager has not been initialized.
            // The catch then initializes it with a default Configuration and asks again.
            workManager = WorkManager.getInstance(ctx);

        } catch (IllegalStateException e) {

            Context ctx = this.getApplicationContext();

            Configuration.Builder config = new Configuration.Builder();

            WorkManager.initialize(ctx, config.build());

            Context ctx2 = this.getApplicationContext();

            workManager = WorkManager.getInstance(ctx2);
        }

        return workManager;
    }

    // Schedules the periodic room notification check every 15 minutes, then runs one now.
    public final void enqueueRoomInvitationsPeriodic() {
        LinkedHashSet triggers = new LinkedHashSet<>();
        Set requiredTriggers = ListUtils.toSet(triggers);
        Constraints constraints =
                new Constraints(
                        NetworkType.CONNECTED,
                        false,
                        false,
                        false,
                        false,
                        -1L,
                        -1L,
                        requiredTriggers);
        long interval = 900000L;
        // This evaluates to 900000: max(900000, 300000) is 900000, and min with 900000 keeps it.
        // The flex window therefore equals the whole 15-minute interval, so a run may fall
        // anywhere within each period.
        long flex = Math.min(Math.max(900000L, 300000L), 900000L);
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(RoomNotificationWorker.class,
                interval, TimeUnit.MILLISECONDS, flex, TimeUnit.MILLISECONDS);
        builder.setConstraints(constraints);
        PeriodicWorkRequest request = builder.build();
        WorkManager workManager = this.getWorkManager();
        // UPDATE keeps an existing schedule under this name and updates it in place.
        workManager.enqueueUniquePeriodicWork("stage-rush-room-invitations", ExistingPeriodicWorkPolicy.UPDATE, request);

        // The one-time request handles the first check, so it does not wait for the periodic
        // schedule to come around.
        this.enqueueRoomInvitationsNow();
    }

    public final Map getDeviceFeedbackState() {
        AudioManager audioManager = (AudioManager) this.getSystemService("audio");

        // The runtime notification permission exists only from API 33 (TIRAMISU). On older
        // releases notifications are reported as granted.
        boolean notificationPermissionRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

        boolean notificationsGranted =
                !notificationPermissionRequired
                        ||
                (this.checkSelfPermission(
                                "android.permission.POST_NOTIFICATIONS")
                        == PackageManager.PERMISSION_GRANTED);

        boolean hapticsEnabled = true;

        // A missing setting reads as 1, and any exception keeps the true default. hapticsEnabled
        // is therefore false only when the setting exists and is not 1.
        try {
            hapticsEnabled =
                    Settings.System
                            .getInt(this.getContentResolver(), "haptic_feedback_enabled", 1)
                    == 1;
        } catch (Exception ignored) {
        }

        return CollectionUtils.mapOf(
                new Pair[] {
                    new Pair("hasVibrator", this.getVibrator().hasVibrator()),
                    new Pair("mediaVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)),
                    new Pair("mediaMaxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                    new Pair("notificationsGranted", notificationsGranted),
                    new Pair("notificationPermissionRequired", notificationPermissionRequired),
                    new Pair("hapticsEnabled", hapticsEnabled)
                });
    }
}
