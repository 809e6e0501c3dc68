/*
 * Answers method-channel calls for one of three groups, chosen by the mode given at construction.
 * Mode 0 covers the notification permission and settings, the downloadable audio pack, card and
 * emoji sounds and the turn signal. Mode 1 downloads and installs app updates. Any other mode
 * stores or clears room-invitation notification settings and schedules their background work.
 * Replies go through the ChannelHost passed in, as success, error or notImplemented, or the host
 * is handed to a background thread that replies later; card and turn sounds try the activity's
 * stored audio first and fall back to a sound thread.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.content.FileProvider;

import com.privirex.game.MainActivity;

import sound.SoundTask;

import calls.MethodCall;

import channels.ChannelHost;

import handlers.MethodCallHandler;

import android.os.VibrationEffect;

import text.StringUtils;

import work.BackgroundTask;

import files.FileUtils;

import tuples.Pair;

import collections.CollectionUtils;
import collections.ListUtils;
import collections.SetUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SignalMethodHandler implements MethodCallHandler {
   public final int mode;
   public final MainActivity activity;

   public SignalMethodHandler(MainActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void handleCall(MethodCall call, ChannelHost result) throws IOException {
      // Shared holder for the string argument each case reads (revision, emoji, path or access
      // token); a missing argument leaves it as the empty string.
      String stringArg = "";
      switch(mode) {
      case 0: {
         String method = call.method;
         // Default pack name for playCardSound; the deal case keeps it because it assigns nothing.
         String soundName = "cardDeal";
         double defaultVolume = 1.0;
         switch(method) {
         case "requestSignalPermissions":
            // The notification permission prompt only exists from API 33, so older devices skip
            // the request. requestPermissions does not wait for the user, so the reply carries the
            // state as read right away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
               activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, activity.requestCode);
            }

            result.success(activity.getDeviceFeedbackState());
            return;
         case "openSignalSettings": {
            Intent intent;
            // API 26 and up open the app's own notification settings page; older versions open the
            // app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
               intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
               intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
            } else {
               intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
            }

            // If no activity handles the first intent, startActivity throws and the app details
            // page opens instead; a failure of that second start is not caught.
            try {
               activity.startActivity(intent);
            } catch (Exception exception) {
               activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
            }

            result.success(null);
            return;
         }
         case "syncAudioPack": {
            String revision = call.argument("revision");
            if (revision != null) {
               stringArg = revision;
            }

            Map filesArg = call.argument("files");
            // A missing files map counts as empty, which then fails the required-key check and
            // yields FALSE.
            Map files = filesArg == null ? Collections.emptyMap() : filesArg;
            // Five required card and turn sounds plus 17 optional emoji sounds; allowedKeys is
            // their union, presized for 22 keys.
            Set requiredKeys = SetUtils.setOf(new String[]{"turnDing", "cardTake", "cardPlace", "cardDeal", "cardShuffle"});
            Collection emojiKeys = SetUtils.setOf(new String[]{"emojiClap", "emojiParty", "emojiHeart", "emojiThumbsUp", "emojiThumbsDown", "emojiFire", "emojiLaugh", "emojiCry", "emojiHeartEyes", "emoji67", "emojiQuestion", "emojiAngry", "emojiDisappointed", "emojiThinking", "emojiFlex", "emojiScream", "emojiDistortedFace"});
            int size = emojiKeys.size();
            int capacity = CollectionUtils.mapCapacity(requiredKeys.size() + size);
            LinkedHashSet allowedKeys = new LinkedHashSet<>(capacity);
            allowedKeys.addAll(requiredKeys);
            allowedKeys.addAll(emojiKeys);
            // the pack must contain every required sound and nothing unknown
            if (!StringUtils.isBlank(stringArg) && files.keySet().containsAll(requiredKeys) && allowedKeys.containsAll(files.keySet())) {
               File audioDir = new File(activity.getFilesDir(), "stage_rush_audio");
               File revisionFile = new File(audioDir, "revision.txt");
               // When the stored revision text equals the requested one, the pack may already be
               // installed, so each listed name is checked for a name.wav file. A missing or
               // different revision file goes straight to the download thread.
               if (revisionFile.isFile() && FileUtils.readText(revisionFile).equals(stringArg)) {
                  Set names = files.keySet();
                  if (names != null && names.isEmpty()) {
                     result.success(Boolean.TRUE);
                     return;
                  }

                  Iterator iterator = names.iterator();
                  String name;
                  // Leaves the loop at the first name with no .wav file and falls through to the
                  // download thread; if every file exists, the reply is TRUE and nothing is
                  // started.
                  do {
                     if (!iterator.hasNext()) {
                        result.success(Boolean.TRUE);
                        return;
                     }

                     name = (String)iterator.next();
                  } while ((new File(audioDir, name + ".wav")).isFile());
               }

               (new Thread(new BackgroundTask(audioDir, files, revisionFile, stringArg, result, 3))).start();
               // The background task now owns result and replies when it finishes, so nothing is
               // sent on this thread.
               return;
            }

            // Reached for a blank revision or a rejected key set.
            result.success(Boolean.FALSE);
            return;
         }
         case "signalStatus":
            result.success(activity.getDeviceFeedbackState());
            return;
         case "canVibrate":
            result.success(activity.getVibrator().hasVibrator());
            return;
         case "playCardSound": {
            // A missing kind is treated as place.
            String kind = call.argument("kind");
            if (kind == null) {
               kind = "place";
            }

            Double volumeArg = call.argument("volume");
            // Volume defaults to 1.0, and negative values are raised to 0.0; for example, -0.5
            // becomes 0.0.
            double volume = Math.max(volumeArg != null ? volumeArg.doubleValue() : defaultVolume, 0.0);
            // shuffle maps to cardShuffle and take to cardTake, deal keeps cardDeal, and every
            // other kind, place included, maps to cardPlace.
            switch(kind) {
            case "shuffle":
               soundName = "cardShuffle";
               break;
            case "take":
               soundName = "cardTake";
               break;
            case "deal":
               break;
            default:
               soundName = "cardPlace";
            }

            // fall back to a synthesized sound when no audio pack file is available
            if (!activity.playStageAudio(soundName, volume)) {
               (new Thread(new SoundPlayTask(kind, volume, 0))).start();
            }

            // Replies at once without waiting for playback on the activity or on the fallback
            // thread.
            result.success(null);
            return;
         }
         case "turnSignal": {
            Boolean soundArg = call.argument("sound");
            // Sound and vibration both default to on when their arguments are absent.
            boolean sound = soundArg != null ? soundArg.booleanValue() : true;
            Boolean vibrationArg = call.argument("vibration");
            boolean vibration = vibrationArg != null ? vibrationArg.booleanValue() : true;
            // turnDing plays at full volume; when playStageAudio returns false, a SoundTask thread
            // is started instead.
            if (sound && !activity.playStageAudio("turnDing", 1.0)) {
               (new Thread(new SoundTask(1))).start();
            }

            if (vibration) {
               Vibrator vibrator = activity.getVibrator();
               // The pattern plays only when a vibrator is present; then a MainActivityTask in
               // mode 0 is posted to the main looper, adding a confirm haptic on the window.
               if (vibrator.hasVibrator()) {
                  // Waveform: no delay, 75 ms at amplitude 210, 45 ms off, then 125 ms at full
                  // amplitude 255; the repeat index -1 plays it once.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                     vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0L, 75L, 45L, 125L}, new int[]{0, 210, 0, 255}, -1));
                  } else {
                     // Before API 26 the same timings alternate delay, on, off and on at the
                     // default strength, again without repeating.
                     vibrator.vibrate(new long[]{0L, 75L, 45L, 125L}, -1);
                  }

                  (new Handler(Looper.getMainLooper())).post(new MainActivityTask(activity, 0));
               }
            }

            result.success(activity.getDeviceFeedbackState());
            return;
         }
         case "playEmojiSound": {
            // A missing emoji leaves the empty string, which matches no case and plays nothing.
            String emoji = call.argument("emoji");
            if (emoji != null) {
               stringArg = emoji;
            }

            Double volumeArg = call.argument("volume");
            double volume = Math.max(volumeArg != null ? volumeArg.doubleValue() : defaultVolume, 0.0);
            String emojiSound;
            // Each string maps to one of the 17 emoji keys; two strings share emojiHeart and two
            // share emoji67. The playStageAudio result is ignored here, so no fallback thread is
            // started.
            switch(stringArg) {
            case "67":
               emojiSound = "emoji67";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\u2753":
               emojiSound = "emojiQuestion";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\u2764":
               emojiSound = "emojiHeart";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\u2764\ufe0f":
               emojiSound = "emojiHeart";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\udc4d":
               emojiSound = "emojiThumbsUp";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\udc4e":
               emojiSound = "emojiThumbsDown";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\udc4f":
               emojiSound = "emojiClap";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\udcaa":
               emojiSound = "emojiFlex";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\udd25":
               emojiSound = "emojiFire";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83e\udd14":
               emojiSound = "emojiThinking";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\ude02":
               emojiSound = "emojiLaugh";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\ude0d":
               emojiSound = "emojiHeartEyes";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\ude14":
               emojiSound = "emojiDisappointed";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\ude21":
               emojiSound = "emojiAngry";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\ude2d":
               emojiSound = "emojiCry";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83d\ude31":
               emojiSound = "emojiScream";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83e\udeea":
               emojiSound = "emojiDistortedFace";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "\ud83c\udf89":
               emojiSound = "emojiParty";
               activity.playStageAudio(emojiSound, volume);
               break;
            case "6\ufe0f\u20e37\ufe0f\u20e3":
               emojiSound = "emoji67";
               activity.playStageAudio(emojiSound, volume);
               break;
            default:
               break;
            }

            result.success(null);
            return;
         }
         default:
            break;
         }

         // Reached for any method name that mode 0 does not handle.
         result.notImplemented();
         return;
      }
      case 1: {
         String method = call.method;
         // Only downloadUpdate and installDownloadedUpdate are handled; other names get
         // notImplemented.
         boolean isDownload = method.equals("downloadUpdate");
         Context context = this.activity;
         if (isDownload) {
            String urlArg = call.argument("url");
            String url = urlArg == null ? "" : urlArg;
            String versionArg = call.argument("version");
            // A missing url becomes the empty string and a missing version becomes latest; the
            // download thread receives result and sends the reply itself.
            String version = versionArg == null ? "latest" : versionArg;
            (new Thread(new app.background.BackgroundTask(url, version, context, result, 7))).start();
         } else if (method.equals("installDownloadedUpdate")) {
            String pathArg = call.argument("path");
            if (pathArg != null) {
               stringArg = pathArg;
            }

            try {
               // Both paths are made canonical, so .. segments and symbolic links resolve before
               // the containment test; getCanonicalFile may throw IOException, which the catch
               // below reports.
               File updatesDir = (new File(context.getCacheDir(), "updates")).getCanonicalFile();
               File apkFile = (new File(stringArg)).getCanonicalFile();
               if (apkFile.isFile()) {
                  // A separator is appended to the directory path so that a sibling such as
                  // updates2/x.apk does not pass as being inside updates.
                  String path = apkFile.getPath();
                  // only files inside the app's own update cache may be installed
                  if (path.startsWith(updatesDir.getPath() + File.separator)) {
                     // From API 26, installing needs the user's permission for this app. Without
                     // it, the settings page opens and the reply is permissionRequired true,
                     // launched false; a later call after the grant takes the install path.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                        context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + context.getPackageName())));
                        Pair[] pairs = new Pair[]{new Pair("permissionRequired", Boolean.TRUE), new Pair("launched", Boolean.FALSE)};
                        result.success(CollectionUtils.mapOf(pairs));
                        return;
                     }

                     // The authority is the package name plus .updates; getUriForFile throws if no
                     // matching FileProvider covers the file, and the catch turns that into an
                     // error reply.
                     Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", apkFile);
                     Intent intent = new Intent("android.intent.action.VIEW");
                     intent.setDataAndType(uri, "application/vnd.android.package-archive");
                     // The read grant lets the installer open the content URI.
                     intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     context.startActivity(intent);
                     Pair[] pairs = new Pair[]{new Pair("permissionRequired", Boolean.FALSE), new Pair("launched", Boolean.TRUE)};
                     result.success(CollectionUtils.mapOf(pairs));
                     return;
                  }
               }

               // A missing file, a directory or a path outside the updates directory all land
               // here, so these failures share the UPDATE_INSTALL_FAILED reply with the
               // exception's message.
               throw new IllegalArgumentException("Failed requirement.");
            } catch (Exception exception) {
               result.error("UPDATE_INSTALL_FAILED", exception.getMessage(), null);
            }
         } else {
            result.notImplemented();
         }
         return;
      }
      default: {
         String method = call.method;
         switch(method) {
         // Clears every stored notification setting and cancels the three unique work names; any
         // error is swallowed, and the reply is null either way.
         case "disable":
            try {
               activity.getSharedPreferences("stage_rush_room_notifications", Context.MODE_PRIVATE).edit().clear().apply();
               activity.getWorkManager().cancelUniqueWork("stage-rush-room-invitations");
               activity.getWorkManager().cancelUniqueWork("stage-rush-room-invitations-now");
               activity.getWorkManager().cancelUniqueWork("stage-rush-social-notifications-follow-up");
            } catch (Throwable ignored) {
            }

            result.success(null);
            return;
         // Asks the activity to enqueue the invitation check now; errors are swallowed, and the
         // reply is always null.
         case "checkNow":
            try {
               activity.enqueueRoomInvitationsNow();
            } catch (Throwable ignored) {
            }

            result.success(null);
            return;
         case "configure": {
            String accessToken = call.argument("accessToken");
            if (accessToken != null) {
               stringArg = accessToken;
            }

            String language = call.argument("language");
            // A missing token becomes the empty string and a missing language becomes uk.
            if (language == null) {
               language = "uk";
            }

            List endpointsArg = call.argument("endpoints");
            // Endpoints are stored as one newline-joined string; for example, the list a, b is
            // saved as a and b separated by a newline.
            List endpoints = endpointsArg == null ? Collections.emptyList() : endpointsArg;

            try {
               // apply() updates the in-memory preferences at once and writes to disk later; the
               // periodic work is enqueued only after the values are set.
               activity.getSharedPreferences("stage_rush_room_notifications", Context.MODE_PRIVATE).edit().putString("access_token", stringArg).putString("language", language).putString("endpoints", ListUtils.joinToString(endpoints, "\n")).apply();
               activity.enqueueRoomInvitationsPeriodic();
               // On API 33 and up, the permission request is posted 1.8 s later through
               // MainActivityTask mode 1, which first checks that the activity is still alive.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                  (new Handler(Looper.getMainLooper())).postDelayed(new MainActivityTask(activity, 1), 1800L);
               }
            } catch (Throwable ignored) {
            }

            // The reply is null even when storing or scheduling threw.
            result.success(null);
            return;
         }
         default:
            break;
         }

         result.notImplemented();
         return;
      }
      }
   }
}
