/*
 * Robolectric tests of mode 2 of the handler and of RoomNotificationWorker. They cover scheduling
 * and cancelling three unique works by name, storing access settings in shared preferences, and
 * posting one notification per unseen item fetched from a list of endpoints. Each test starts from
 * a freshly initialized WorkManager. runWorker writes the preferences and the JSON the local
 * server returns, then calls doWork directly. Results are read from unique-work states, the shadow
 * NotificationManager and the server's request log.
 */
package app.bridge;

import static app.bridge.Reply.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.privirex.game.MainActivity;
import com.privirex.game.RoomNotificationWorker;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import files.FileUtils;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RoomNotificationsTest {
    /**
     * The unique work names checked: an immediate check, the periodic one, and the follow-up that
     * a worker run queues.
     */
    private static final String NOW = "stage-rush-room-invitations-now";
    private static final String PERIODIC = "stage-rush-room-invitations";
    private static final String FOLLOW_UP = "stage-rush-social-notifications-follow-up";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private SharedPreferences preferences;
    private NotificationManager manager;
    private StandInServer server;
    private String endpoints;

    @Before
    public void setUp() throws Exception {
        // Resetting before the activity is built keeps WorkManager state from an earlier test out
        // of this one.
        resetWorkManager();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Initializes WorkManager (nothing else does under Robolectric), as the worker's follow-up needs it.
        activity.getWorkManager();
        preferences = activity.getSharedPreferences("stage_rush_room_notifications", 0);
        manager = (NotificationManager) activity.getSystemService("notification");
        server = new StandInServer(tmp.getRoot());
        int deadPort;
        // The port is bound and then freed, so nothing listens on it. The endpoints list that dead
        // address first and the server second, one per line.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        endpoints = "http://127.0.0.1:" + deadPort + "\n" + server.url() + "/";
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        resetWorkManager();
    }

    // WorkManager's instance outlives a test's application; close and forget it so getWorkManager initializes a fresh one.
    private static void resetWorkManager() throws Exception {
        WorkManagerImpl old = WorkManagerImpl.getInstance();
        if (old != null) {
            // The old instance's database is closed before the reference to the instance is
            // dropped.
            old.getWorkDatabase().close();
        }
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            // With both static fields nulled through reflection, getInstance returns null until
            // the next initialization.
            field.set(null, null);
        }
    }

    private List<WorkInfo.State> states(String uniqueName) throws Exception {
        List<WorkInfo.State> states = new ArrayList<>();
        // get() blocks on the future of infos for that unique name; a name never enqueued gives an
        // empty list.
        for (WorkInfo info : activity.getWorkManager().getWorkInfosForUniqueWork(uniqueName).get()) {
            states.add(info.getState());
        }
        return states;
    }

    private void runWorker(String token, String language, String notificationsJson) throws Exception {
        // commit writes synchronously, so the values are stored before the worker runs.
        preferences.edit().putString("access_token", token).putString("language", language)
                .putString("endpoints", endpoints).commit();
        // The server returns this file's contents for GET /notifications.
        FileUtils.writeText(new File(tmp.getRoot(), "notifications"), notificationsJson);
        // Builds WorkerParameters by hand, with a random id and empty input data, and runs doWork
        // on this thread rather than through WorkManager.
        new RoomNotificationWorker(activity.getApplication(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null,
                null)).doWork();
    }

    private void allowNotifications(boolean allowed) {
        if (allowed) {
            shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        } else {
            shadowOf(activity.getApplication()).denyPermissions("android.permission.POST_NOTIFICATIONS");
        }
    }

    @Test
    public void checkNowConfigureAndDisableScheduleAndCancelTheUniqueWorks() throws Exception {
        // checkNow enqueues only the immediate work; the periodic work stays absent until
        // configure.
        call(activity, 2, "checkNow");
        assertEquals(Arrays.asList(WorkInfo.State.ENQUEUED), states(NOW));
        assertTrue(states(PERIODIC).isEmpty());

        call(activity, 2, "configure", "accessToken", "secret", "language", "en",
                "endpoints", Arrays.asList("http://a", "http://b/"));
        assertEquals("secret", preferences.getString("access_token", null));
        assertEquals("en", preferences.getString("language", null));
        assertEquals("http://a\nhttp://b/", preferences.getString("endpoints", null));
        assertEquals(Arrays.asList(WorkInfo.State.ENQUEUED), states(PERIODIC));
        assertEquals(Arrays.asList(WorkInfo.State.ENQUEUED), states(NOW));

        // A run queues its follow-up, so all three unique works exist before disable.
        runWorker("secret", "en", "[]");
        assertEquals(Arrays.asList(WorkInfo.State.ENQUEUED), states(FOLLOW_UP));

        call(activity, 2, "disable");
        // disable clears every stored preference and cancels all three works.
        assertTrue(preferences.getAll().isEmpty());
        for (String name : new String[] {NOW, PERIODIC, FOLLOW_UP}) {
            assertEquals(Arrays.asList(WorkInfo.State.CANCELLED), states(name));
        }
    }

    // Per item: id and payload fields, deep link, then title, text and buttons in en and in uk.
    private static final String[][] TYPES = {
        {"r1", "\"type\":\"room_invite\",\"roomCode\":\"R1\"", "privirex:///room/R1",
            "DenCardX invitation", "Open room R1", "Open room",
            "Запрошення DenCardX", "Відкрити кімнату R1", "Перейти в кімнату"},
        {"s1", "\"type\":\"scheduled_invite\",\"roomCode\":\"S1\"", "privirex:///room/S1",
            "DenCardX invitation", "Open room S1", "Confirm,Decline",
            "Запрошення DenCardX", "Відкрити кімнату S1", "Підтвердити,Відмінити"},
        {"s2", "\"type\":\"scheduled_reminder\",\"roomCode\":\"S2\"", "privirex:///room/S2",
            "Game starts in one hour", "Open room S2", "Confirm,Decline",
            "Гра почнеться за годину", "Відкрити кімнату S2", "Підтвердити,Відмінити"},
        {"f1", "\"type\":\"friend_request\",\"targetUserId\":\"u1\",\"title\":\"Ann\"", "privirex:///players/u1",
            "New friend request", "Ann wants to be your friend", "",
            "Новий запит у друзі", "Ann хоче додатися до вас у друзі", ""},
        {"f2", "\"type\":\"friend_accepted\",\"targetUserId\":\"u2\",\"title\":\"Bob\"", "privirex:///players/u2",
            "Friend request accepted", "Bob accepted your friend request", "",
            "Запит у друзі прийнято", "Bob прийняв ваш запит у друзі", ""},
        {"m1", "\"type\":\"direct_message\",\"targetUserId\":\"u3\",\"title\":\"Cat\",\"message\":\"hi\"",
            "privirex:///players/u3/messages", "Cat", "hi", "", "Cat", "hi", ""},
    };

    @Test
    public void workerPostsEachUnseenItemByTypeAndLanguageOnce() throws Exception {
        allowNotifications(true);
        // Builds a JSON array with one object per row: its id, then the row's payload fields. A
        // comma goes before every object but the first.
        StringBuilder json = new StringBuilder("[");
        for (String[] row : TYPES) {
            json.append(json.length() > 1 ? "," : "").append("{\"id\":\"").append(row[0]).append("\",").append(row[1]).append("}");
        }
        String items = json.append("]").toString();

        // Runs once in en and once in uk. Clearing seen_ids and the posted notifications makes
        // each run post all six items again. Column 3 + 3 * language picks the title: 3 for en, 6
        // for uk.
        for (int language = 0; language < 2; language++) {
            preferences.edit().remove("seen_ids").commit();
            manager.cancelAll();
            runWorker("secret", language == 0 ? "en" : "uk", items);

            assertEquals(TYPES.length, shadowOf(manager).getAllNotifications().size());
            for (String[] row : TYPES) {
                // Each notification is looked up with a null tag and the hash code of its item id
                // as the id.
                Notification notification = shadowOf(manager).getNotification(null, row[0].hashCode());
                assertEquals(row[2], shadowOf(notification.contentIntent).getSavedIntent().getDataString());
                assertEquals(row[3 + 3 * language], notification.extras.getCharSequence("android.title").toString());
                assertEquals(row[4 + 3 * language], notification.extras.getCharSequence("android.text").toString());
                assertEquals(row[4 + 3 * language], notification.extras.getCharSequence("android.bigText").toString());
                List<String> buttons = new ArrayList<>();
                // Null actions are read as an empty array, so their joined titles compare equal to
                // "".
                for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                    buttons.add(action.title.toString());
                }
                assertEquals(row[5 + 3 * language], String.join(",", buttons));
            }
        }
        Notification invite = shadowOf(manager).getNotification(null, "s1".hashCode());
        // The first action of the scheduled invite carries status confirmed in its saved intent.
        assertEquals("confirmed", shadowOf(invite.actions[0].actionIntent).getSavedIntent().getStringExtra("status"));
        assertEquals("event", invite.category);
        assertEquals(Notification.PRIORITY_HIGH, invite.priority);
        assertEquals(Notification.FLAG_AUTO_CANCEL, invite.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("stage_rush_room_invites").getImportance());
        // The dead first endpoint is skipped; the second is asked with the bearer token.
        assertEquals(2, server.requests.size());
        assertEquals("GET /notifications", server.requests.get(0).method + " " + server.requests.get(0).path);
        assertEquals("Bearer secret", server.requests.get(0).headers.get("authorization"));
        // APPEND_OR_REPLACE: the second run's follow-up waits behind the first one's.
        assertEquals(new HashSet<>(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED)),
                new HashSet<>(states(FOLLOW_UP)));

        manager.cancelAll();
        // A third run with the same items posts nothing, because every id is now seen.
        runWorker("secret", "uk", items);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void seenIdsAreCappedAndBlankOrReadItemsSkipped() throws Exception {
        allowNotifications(true);
        Set<String> seen = new HashSet<>();
        // 300 older ids fill the seen store before the run.
        for (int i = 0; i < 300; i++) {
            seen.add("old-" + i);
        }
        preferences.edit().putStringSet("seen_ids", seen).commit();

        // Of four items only new is posted. The blank id and the item with readAt are skipped, and
        // old-7 is already seen.
        runWorker("secret", "en", "[{\"id\":\"new\"},{\"id\":\" \"},{\"id\":\"read\",\"readAt\":\"2024-05-01\"},{\"id\":\"old-7\"}]");

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Set<String> kept = preferences.getStringSet("seen_ids", null);
        // The set stays at 300 after new is added, so one old id was dropped; which one is not
        // checked.
        assertEquals(300, kept.size());
        assertTrue(kept.contains("new"));
    }

    @Test
    public void blankTokenFetchesNothingAndMissingPermissionPostsNothing() throws Exception {
        // A whitespace token makes no request and queues no follow-up.
        runWorker(" ", "en", "[{\"id\":\"a\"}]");
        assertTrue(server.requests.isEmpty());
        assertTrue(states(FOLLOW_UP).isEmpty());

        allowNotifications(false);
        // With the permission denied, the fetch still happens but nothing is posted.
        runWorker("secret", "en", "[{\"id\":\"a\"}]");
        assertEquals(1, server.requests.size());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // Not marked seen, so a later run offers it again.
        assertArrayEquals(new Object[0], preferences.getStringSet("seen_ids", new HashSet<>()).toArray());
    }
}
