package com.privirex.game;

import a.a_2;

import a0.g_2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import e0.w_2;

import work.b_2;
import work.e0_2;
import work.g0_2;
import work.k_2;
import work.m_2;
import work.x_2;
import work.y_2;

import app.background.u_2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import o1.f_2;
import o1.o_2;

import p1.e_2;

import app.bridge.SoundPlayTask;

import w5.h_2;
import w5.j_2;
import w5.v;

import x4.d_2;

public final class MainActivity extends d_2 {

    public static final int ZERO_FLAG = 0;

    public final String deviceFeedbackChannel = "stage_rush/device_feedback";
    public final String appUpdateChannel = "stage_rush/app_update";
    public final String roomNotificationsChannel = "stage_rush/room_notifications";
    public final int requestCode = 6701;
    public g_2 pendingWorkState;

    // Computes the SHA-256 digest of the file and joins its bytes into a string.
    public static String sha256Digest(File file) throws IOException, NoSuchAlgorithmException {
        // The file is read in 128 KiB chunks, so memory use stays constant whatever the file size.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        BufferedInputStream input = new BufferedInputStream(new FileInputStream(file), 8192);

        try {
            byte[] buffer = new byte[131072];

            while (true) {
                int bytesRead = input.read(buffer);
                // A negative count marks end of stream; only the bytes actually read are fed to
                // the digest.
                if (bytesRead < 0) {
                    break;
                }
                digest.update(buffer, 0, bytesRead);
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                f_2.m(input, e);
            }
        }
        input.close();

        byte[] hashBytes = digest.digest();

        return h_2.T(hashBytes, "", new w_2(20), 30);
    }

    public final Vibrator getVibrator() {
        // From API 31 the vibrator is obtained through VibratorManager; older releases expose it
        // directly as a system service.
        if (Build.VERSION.SDK_INT >= 31) {
            Object serviceObject = this.getSystemService("vibrator_manager");

            return ((VibratorManager) serviceObject).getDefaultVibrator();
        } else {
            Object serviceObject = this.getSystemService("vibrator");
            return (Vibrator) serviceObject;
        }
    }

    // Enqueues a one-time room notification check that requires a network connection.
    public final void enqueueRoomInvitationsNow() {
        LinkedHashSet triggers = new LinkedHashSet<>();
        e_2 networkRequest = new e_2(null);
        Set requiredTriggers = j_2.n0(triggers);
        g1.e_2 constraints =
                new g1.e_2(
                        networkRequest,
                        g1.w_2.CONNECTED,
                        false,
                        false,
                        false,
                        false,
                        -1L,
                        -1L,
                        requiredTriggers);
        g0_2 builder = new x_2(RoomNotificationWorker.class, 0);
        ((o_2) builder.b).j = constraints;
        y_2 request = (y_2) builder.a();
        u_2 workManager = this.getWorkManager();
        List requests = a_2.w(request);
        // This unique name differs from the periodic one, so enqueuing this request leaves the
        // periodic schedule in place.
        new h1.o_2(workManager, "stage-rush-room-invitations-now", m_2.REPLACE, requests, 0).a();
    }

    public final boolean playStageAudio(String name, double volume) {
        // The name is given without extension; ".wav" is appended and the file must sit in the
        // stage_rush_audio folder under app files.
        File audioFile = new File(new File(this.getFilesDir(), "stage_rush_audio"), name.concat(".wav"));
        // 44 bytes is the size of a WAV header
        if (audioFile.isFile() && audioFile.length() >= 44L) {
            // Playback runs on its own thread, so true means playback was started, not finished.
            new Thread(new SoundPlayTask(audioFile, volume, 1)).start();
            return true;
        } else {
            return false;
        }
    }

    public final void postDownloadProgress(long received, long total) {
        double fraction;
        // A total of zero or less (unknown length) reports a fraction of 0 instead of dividing by
        // zero; for example 512 of 2048 bytes gives 0.25.
        if (total > 0L) {
            fraction = (double) received / (double) total;
        } else {
            fraction = 0.0;
        }

        Map progress =
                v.n0(
                        new v5.g_2[] {
                            new v5.g_2("received", received),
                            new v5.g_2("total", total),
                            new v5.g_2("fraction", y6.a_2.e(fraction, 0.0))
                        });

        // The map is handed to the main thread whichever thread reports progress.
        new Handler(Looper.getMainLooper()).post(new c2.d_2(13, this, progress));
    }

    // Returns the work manager, initializing it with a default configuration if needed.
    public final u_2 getWorkManager() {
        u_2 workManager;

        try {
            Context ctx = this.getApplicationContext();

            // This lookup throws IllegalStateException when nothing has been initialized yet; the
            // catch then initializes with a default configuration and looks up again.
            workManager = u_2.b(ctx);

        } catch (IllegalStateException e) {

            Context ctx = this.getApplicationContext();

            k_2 config = new k_2();

            // If initialization itself fails, that exception reaches the caller.
            u_2.c(ctx, new b_2(config));

            Context ctx2 = this.getApplicationContext();

            workManager = u_2.b(ctx2);
        }

        return workManager;
    }

    // Schedules the periodic room notification check every 15 minutes, then runs one now.
    public final void enqueueRoomInvitationsPeriodic() {
        LinkedHashSet triggers = new LinkedHashSet<>();
        e_2 networkRequest = new e_2(null);
        Set requiredTriggers = j_2.n0(triggers);
        g1.e_2 constraints =
                new g1.e_2(
                        networkRequest,
                        g1.w_2.CONNECTED,
                        false,
                        false,
                        false,
                        false,
                        -1L,
                        -1L,
                        requiredTriggers);
        g0_2 builder = new x_2(RoomNotificationWorker.class, 1);
        o_2 spec = (o_2) builder.b;
        // 900000 ms is 15 minutes and 300000 ms is 5 minutes.
        spec.h = 900000L;
        spec.i = y6.a_2.f(900000L, 300000L, 900000L);
        ((o_2) builder.b).j = constraints;
        e0_2 request = (e0_2) builder.a();
        u_2 workManager = this.getWorkManager();
        k_2 tracer = workManager.b.m;
        String operationName = "enqueueUniquePeriodic_".concat("stage-rush-room-invitations");
        e0.e0_2 executor = (e0.e0_2) workManager.d.e;
        f_2.S(tracer, operationName, executor, new h1.x_2(0, workManager, request));

        // The immediate one-time check runs in addition to the periodic schedule.
        this.enqueueRoomInvitationsNow();
    }

    public final Map getDeviceFeedbackState() {
        Object serviceObject = this.getSystemService("audio");

        AudioManager audioManager = (AudioManager) serviceObject;

        int sdkVersion = Build.VERSION.SDK_INT;
        // Before API 33 there is no runtime notification permission, so notifications count as
        // granted.
        boolean notificationPermissionRequired = sdkVersion >= 33;

        boolean notificationsGranted =
                !notificationPermissionRequired
                        ||
                (this.checkSelfPermission(
                                "android.permission.POST_NOTIFICATIONS")
                        == PackageManager.PERMISSION_GRANTED);

        boolean hapticsEnabled = true;

        try {
            hapticsEnabled =
                    Settings.System
                            .getInt(this.getContentResolver(), "haptic_feedback_enabled", 1)
                    == 1;
        } catch (Exception ignored) {
        }

        return v.n0(
                new v5.g_2[] {
                    new v5.g_2("hasVibrator", this.getVibrator().hasVibrator()),
                    new v5.g_2("mediaVolume", audioManager.getStreamVolume(3)),
                    new v5.g_2("mediaMaxVolume", audioManager.getStreamMaxVolume(3)),
                    new v5.g_2("notificationsGranted", notificationsGranted),
                    new v5.g_2("notificationPermissionRequired", notificationPermissionRequired),
                    new v5.g_2("hapticsEnabled", hapticsEnabled)
                });
    }
}
