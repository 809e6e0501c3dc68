/*
 * Background worker that, while an access token is stored, polls a server for notifications and
 * posts them as Android notifications. Each run first queues its own follow-up one minute later,
 * then tries the stored endpoints in order until one returns a JSON array, and walks that array
 * posting each unread entry whose id has not been seen. A private preferences file holds the
 * shared state: token, endpoint list, language and the seen-id set, which is saved capped at 300
 * entries. createActionIntent builds the confirm and decline broadcast actions that
 * invitation-style notifications carry.
 */
package com.privirex.game;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.bridge.IsNotEmptyFunction;
import app.bridge.StringTrimFunction;

import collections.ListUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import sequence.DerivedSequence;
import sequence.SequenceUtils;
import sequence.SplitSequence;

import files.FileUtils;

import core.Closeables;

import text.StringUtils;

import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class RoomNotificationWorker extends Worker {
    // The application context, which the base class hands out through getApplicationContext().
    private final Context mAppContext = getApplicationContext();

    /**
     * Only forwards to Worker; the mAppContext initializer runs after this super call returns,
     * which is why getApplicationContext already has a context to return there.
     */
    public RoomNotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Every return here is Result.success, so WorkManager never retries a failed fetch; the next
     * attempt comes only from the follow-up request queued below.
     */
    @Override
    public final Result doWork() {
        // The same preferences file supplies the token, endpoints, language and seen ids, and
        // receives the updated seen ids at the end.
        SharedPreferences preferences = this.mAppContext.getSharedPreferences("stage_rush_room_notifications", Context.MODE_PRIVATE);
        String accessToken = preferences.getString("access_token", "");
        if (accessToken == null) {
            accessToken = "";
        }
        // With no token the run ends before anything is queued, so the minute-by-minute chain of
        // follow-up runs stops here.
        if (StringUtils.isBlank(accessToken)) {
            return Result.success();
        }
        // Queue the next check one minute from now, to run once a network connection is available.
        Constraints constraints = new Constraints(NetworkType.CONNECTED,
                false, false, false, false, -1L, -1L, ListUtils.toSet(new LinkedHashSet<>()));
        // The follow-up is queued before any network work, so a later early return or a failed
        // fetch still leaves the next check scheduled.
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(RoomNotificationWorker.class);
        // setInitialDelay itself rejects a delay that would overflow once added to the current time.
        requestBuilder.setInitialDelay(60000L, TimeUnit.MILLISECONDS);
        requestBuilder.setConstraints(constraints);
        OneTimeWorkRequest followUpRequest = requestBuilder.build();
        // Under APPEND_OR_REPLACE, a request already pending under this unique name gets the new
        // one appended after it, and a chain that failed or was cancelled is replaced instead of
        // blocking the new request.
        WorkManager.getInstance(this.mAppContext).enqueueUniqueWork("stage-rush-social-notifications-follow-up",
                ExistingWorkPolicy.APPEND_OR_REPLACE, followUpRequest);
        String endpointsValue = preferences.getString("endpoints", "");
        if (endpointsValue == null) {
            endpointsValue = "";
        }
        // The stored value is split into pieces, each piece is trimmed, and the trimmed pieces are
        // filtered through IS_NOT_EMPTY, giving the endpoint list in stored order.
        List<String> endpoints = SequenceUtils.toList(new DerivedSequence(new DerivedSequence(new SplitSequence(1, endpointsValue), StringTrimFunction.TRIM, 1), IsNotEmptyFunction.IS_NOT_EMPTY, 0));
        if (endpoints.isEmpty()) {
            return Result.success();
        }
        // Use the first endpoint that answers with a valid notification list.
        JSONArray notifications = null;
        // Endpoints are tried in order; any exception, non-2xx status or unparsable body leaves
        // notifications null and moves on to the next one.
        for (String endpoint : endpoints) {
            HttpURLConnection connection = null;
            try {
                // Trailing slashes are stripped first, so a stored "api//" and "api" both become
                // "api/notifications".
                connection = (HttpURLConnection) new URL(StringUtils.trimEnd(endpoint, '/') + "/notifications").openConnection();
                // A connect or read timeout throws, which the catch below turns into a move to the
                // next endpoint.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("authorization", "Bearer " + accessToken);
                connection.setRequestProperty("accept", "application/json");
                connection.setRequestProperty("User-Agent", "DenCardX/background");
                connection.setRequestProperty("X-Pinggy-No-Screen", "1");
                // getResponseCode sends the request; a status outside 200 to 299 skips reading the
                // body.
                int statusCode = connection.getResponseCode();
                if (statusCode >= 200 && statusCode < 300) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), 8192);
                    String body;
                    try {
                        body = FileUtils.readText(reader);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } catch (Throwable th2) {
                            // On a read failure the reader is closed with the original error
                            // attached, then the error is rethrown to the outer catch.
                            Closeables.closeFinally(reader, th);
                            throw th2;
                        }
                    }
                    reader.close();
                    // A body that is not a JSON array throws JSONException here, which also falls
                    // through to the next endpoint.
                    notifications = new JSONArray(body);
                }
            } catch (Exception ignored) {
                // Fall through to the next endpoint.
            } finally {
                // Runs on every path, including failures, so each attempted connection is released
                // before the next endpoint is tried.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (notifications != null) {
                break;
            }
        }
        // No endpoint gave a usable list, so nothing is posted and the seen ids are left
        // unchanged.
        if (notifications == null) {
            return Result.success();
        }
        // The set from getStringSet must not be modified, so it is copied into a LinkedHashSet,
        // whose insertion order the 300-entry trim below relies on.
        Set<String> storedSeenIds = preferences.getStringSet("seen_ids", Collections.emptySet());
        if (storedSeenIds == null) {
            storedSeenIds = Collections.emptySet();
        }
        Set<String> seenIds = new LinkedHashSet<>(storedSeenIds);
        int index = 0;
        // The index only advances at the bottom of the loop body, and nothing skips that step, so
        // every array element is visited once.
        for (int length = notifications.length(); index < length; ) {
            // optJSONObject gives null for elements that are not objects, and those are skipped.
            JSONObject payload = notifications.optJSONObject(index);
            if (payload != null)
                {
                    // optString returns an empty string for a missing id, which the blank check
                    // below rejects.
                    String id = payload.optString("id");
                    // Stored ids come back in no order, so an id the server sends again moves to
                    // the end, where the trim below keeps it.
                    if (seenIds.remove(id)) {
                        // A re-sent id stays in the set, so the contains check below stops it from
                        // being posted again.
                        seenIds.add(id);
                    }
                    // Only a non-blank, unseen id with readAt missing or JSON null is posted;
                    // isNull is true in both of those cases.
                    if (!StringUtils.isBlank(id)
                            && !seenIds.contains(id)
                            && payload.isNull("readAt"))
                        {
                            // Any stored language other than exactly "en" selects the Ukrainian
                            // texts below.
                            String language = preferences.getString("language", "uk");
                            if (language == null)
                                language = "uk";
                            // On Android 13 and later without the notification permission, nothing
                            // is posted and the id is not marked seen, so the same entry is tried
                            // again on a later run once permission is granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && this.mAppContext.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                            != PackageManager.PERMISSION_GRANTED) {}
                            else
                                {
                                    boolean english = language.equals("en");
                                    NotificationManagerCompat manager = NotificationManagerCompat.from(mAppContext);
                                    NotificationChannelCompat channel;
                                    // Before Android O channels do not exist; the null channel is
                                    // never used, because creation is also guarded by the version
                                    // check.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                        channel = null;
                                    } else {
                                        // High importance, matching the notifications' high priority.
                                        NotificationChannelCompat.Builder channelBuilder = new NotificationChannelCompat.Builder(
                                                "stage_rush_room_invites", NotificationManagerCompat.IMPORTANCE_HIGH).setName(
                                                english ? "DenCardX notifications" : "Сповіщення DenCardX");
                                        channelBuilder.setDescription(english
                                                ? "Invitations, friend requests and private messages"
                                                : "Запрошення, запити у друзі та особисті повідомлення");
                                        // The built channel keeps the defaults for group, badge,
                                        // sound, lights and vibration.
                                        channel = channelBuilder.build();
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // Creating the channel on every post is allowed; for an id
                                        // that already exists, the system only updates its name
                                        // and description, so a language change is applied here.
                                        manager.createNotificationChannel(channel);
                                    }
                                    String roomCode = payload.optString("roomCode");
                                    String targetUserId = payload.optString("targetUserId");
                                    String notificationId = payload.optString("id");
                                    String type = payload.optString("type");
                                    String deepLink = "privirex:///room/" + roomCode;
                                    if (type != null) {
                                        // Each case confirms its string with equals, so an
                                        // unrelated type that happens to share a hash keeps the
                                        // room link.
                                        switch (type.hashCode()) {
                                        case -1499838031:
                                            deepLink = type.equals("direct_message")
                                                    ? "privirex:///players/" + targetUserId + "/messages"
                                                    : deepLink;
                                            break;
                                        case -889772562:
                                            deepLink = type.equals("friend_request")
                                                    ? "privirex:///players/" + targetUserId
                                                    : deepLink;
                                            break;
                                        case 728553512:
                                            deepLink = type.equals("friend_accepted")
                                                    ? "privirex:///players/" + targetUserId
                                                    : deepLink;
                                            break;
                                        }
                                    }
                                    // The request code comes from the notification id, so
                                    // different notifications keep their own intents;
                                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
                                    // started from outside any activity.
                                    PendingIntent openPendingIntent = PendingIntent.getActivity(this.mAppContext,
                                            notificationId.hashCode(),
                                            (new Intent("android.intent.action.VIEW", Uri.parse(deepLink),
                                                    this.mAppContext, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    boolean directMessage = Objects.equals(type, "direct_message");
                                    // Direct messages use the payload title; the other known types
                                    // get fixed texts, and anything else is an invitation.
                                    // Example: type "scheduled_started" with language "uk" fails
                                    // every English branch and both friend checks, then matches
                                    // the last check and yields "Гра розпочалась".
                                    String title = directMessage
                                            ? payload.optString("title", "DenCardX")
                                            : english && Objects.equals(type, "friend_request")
                                            ? "New friend request"
                                            : english && Objects.equals(type, "friend_accepted")
                                            ? "Friend request accepted"
                                            : Objects.equals(type, "friend_request")
                                            ? "Новий запит у друзі"
                                            : Objects.equals(type, "friend_accepted")
                                            ? "Запит у друзі прийнято"
                                            : english && Objects.equals(type, "scheduled_reminder")
                                            ? "Game starts in one hour"
                                            : english && Objects.equals(type, "scheduled_started")
                                            ? "The game has started"
                                            : english ? "DenCardX invitation"
                                            : Objects.equals(type, "scheduled_reminder") ? "Гра почнеться за годину"
                                            : Objects.equals(type, "scheduled_started") ? "Гра розпочалась"
                                            : "Запрошення DenCardX";
                                    // The payload title starts as the text and serves as the
                                    // sender name in friend texts: title "Rex" with type
                                    // "friend_request" in English gives "Rex wants to be your
                                    // friend".
                                    String content = payload.optString("title", "DenCardX");
                                    // optString gives an empty string for a missing type, which
                                    // takes the default branch and shows the room text.
                                    if (type != null) {
                                        switch (type.hashCode()) {
                                        case -1499838031:
                                            content = type.equals("direct_message")
                                                    ? payload.optString("message")
                                                    : english
                                                    ? "Open room " + roomCode
                                                    : "Відкрити кімнату " + roomCode;
                                            break;
                                        case -889772562:
                                            content = type.equals("friend_request")
                                                    ? (english ? content + " wants to be your friend"
                                                    : content + " хоче додатися до вас у друзі")
                                                    : english
                                                    ? "Open room " + roomCode
                                                    : "Відкрити кімнату " + roomCode;
                                            break;
                                        case 728553512:
                                            content = type.equals("friend_accepted")
                                                    ? (english ? content + " accepted your friend request"
                                                    : content + " прийняв ваш запит у друзі")
                                                    : english
                                                    ? "Open room " + roomCode
                                                    : "Відкрити кімнату " + roomCode;
                                            break;
                                        default:
                                            content = english
                                                    ? "Open room " + roomCode
                                                    : "Відкрити кімнату " + roomCode;
                                            break;
                                        }
                                    }
                                    else {
                                        content = english
                                                ? "Open room " + roomCode
                                                : "Відкрити кімнату " + roomCode;
                                    }
                                    // The builder's setters cut each text to 5120 characters.
                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this.mAppContext, "stage_rush_room_invites");
                                    // A small icon is required; the builder's notification cannot
                                    // be posted without one.
                                    builder.setSmallIcon(R.mipmap.ic_launcher);
                                    builder.setContentTitle(title);
                                    builder.setContentText(content);
                                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                                    style.bigText(content);
                                    builder.setStyle(style);
                                    builder.setContentIntent(openPendingIntent);
                                    // Tapping the notification dismisses it as well as opening the
                                    // deep link.
                                    builder.setAutoCancel(true);
                                    // Priority governs how prominent the notification is before
                                    // Android O; from O on, the channel's importance decides.
                                    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                                    builder.setCategory("event");
                                    // DEFAULT_ALL includes the lights, so this also sets FLAG_SHOW_LIGHTS on the builder's notification.
                                    builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                                    // Scheduled invites and reminders get Confirm and Decline
                                    // actions; direct messages and friend types get no action;
                                    // every other type gets an Open room action that reuses the
                                    // tap intent.
                                    if (!Objects.equals(type, "scheduled_invite") && !Objects.equals(type, "scheduled_reminder")) {
                                        if (!directMessage && !Objects.equals(type, "friend_request")
                                                && !Objects.equals(type, "friend_accepted")) {
                                            String openLabel = english ? "Open room" : "Перейти в кімнату";
                                            builder.addAction(new NotificationCompat.Action(0, openLabel, openPendingIntent));
                                        }
                                    }
                                    else {
                                        String acceptLabel = english ? "Confirm" : "Підтвердити";
                                        builder.addAction(new NotificationCompat.Action(0,
                                                acceptLabel,
                                                createActionIntent(notificationId, "confirmed")));
                                        String declineLabel = english ? "Decline" : "Відмінити";
                                        builder.addAction(new NotificationCompat.Action(0,
                                                declineLabel,
                                                createActionIntent(notificationId, "declined")));
                                    }
                                    // The same hash serves as the notification id here and as the
                                    // request code of the tap intent.
                                    int notificationCode = notificationId.hashCode();
                                    Notification notification = builder.build();
                                    // A notification that asks for the side channel is handed to it
                                    // (and any copy under the same code cancelled); any other is
                                    // posted to the system notification manager.
                                    manager.notify(null, notificationCode, notification);
                                    // The id is marked seen only after the notification has been
                                    // posted.
                                    seenIds.add(id);
                                }
                        }
                }
            index += 1;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Keep only the 300 most recently added or re-sent ids.
        List<String> items = ListUtils.toList(seenIds);
        // The set is trimmed to its last 300 entries in iteration order. With 305 ids, indexes 5
        // to 304 are kept and the first five are dropped. New and re-sent ids are at the end of the
        // LinkedHashSet, so they are among those kept.
        int size = items.size();
        // At 300 ids or fewer, the whole list is kept as a copy.
        if (300 >= size)
            items = ListUtils.toList(items);
        else {
            ArrayList result = new ArrayList(300);
            // Both branches copy the same last 300 items; indexed access is used only when the
            // list supports fast random access.
            if (items instanceof RandomAccess) {
                for (int index2 = (size - 300);
                index2 < size;
                index2 += 1)
                                {
                                    result.add(items.get(index2));
                                }
            }
            else {
                for (Object item : items.subList(size - 300, size))
                    {
                        result.add(item);
                    }
            }
            items = result;
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.putStringSet("seen_ids", ListUtils.toSet(items)).apply();
        return Result.success();
    }

    /**
     * Builds the broadcast PendingIntent behind the Confirm and Decline actions, carrying the
     * notification id and chosen status to RoomInviteActionReceiver.
     */
    public final PendingIntent createActionIntent(String notificationId,
            String status) {
        Intent intent = new Intent(this.mAppContext, RoomInviteActionReceiver.class)
                .putExtra("notificationId", notificationId).putExtra("status",
                status);
        // PendingIntents that differ only in extras count as the same, so the request code mixes
        // in the status; with FLAG_UPDATE_CURRENT, a shared code would let the decline intent
        // overwrite the confirm intent's extras.
        return PendingIntent.getBroadcast(
                this.mAppContext,
                (notificationId + status).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
