/*
 * Drives a room-invite notification's Confirm action end to end under Robolectric: each test posts
 * a notification, stores a token and an endpoint list, fires the action intent that
 * RoomNotificationWorker builds, and waits for RoomInviteActionReceiver to finish. Assertions then
 * read the requests recorded by the local StandInServer, which is new for each test, and the
 * notifications that are left.
 */
package com.privirex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import androidx.work.Data;
import androidx.work.WorkerParameters;
import java.io.File;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowLooper;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RoomInviteActionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService("notification");
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("."));
        // The notification has a null tag and the hash of "n-7" as its id. The first test expects
        // it to be cancelled, so the receiver must cancel this same tag and id.
        manager.notify(null, "n-7".hashCode(), new Notification());
    }

    @After
    public void tearDown() {
        server.close();
    }

    // Sends the Confirm button's broadcast as the worker builds it and waits until the receiver's thread finishes it.
    private void tap(String token) throws Exception {
        // commit() stores the values synchronously, so they are in place before the receiver reads
        // them. Port 1 cannot be the server, which binds a random port. The second entry has
        // spaces and a trailing slash, so a single request at /notifications/n-7/response shows
        // that entries are trimmed, that a failed endpoint falls through to the next, and that no
        // slash is doubled.
        app.getSharedPreferences("stage_rush_room_notifications", 0).edit().putString("access_token", token)
                .putString("endpoints", "http://127.0.0.1:1\n " + server.url() + "/ \n").commit();
        RoomNotificationWorker worker = new RoomNotificationWorker(app, new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null,
                null, null, null));
        worker.createActionIntent("n-7", "confirmed").send();
        ShadowLooper.idleMainLooper();
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream().map(wrapper -> wrapper.broadcastReceiver)
                .filter(registered -> registered instanceof RoomInviteActionReceiver).findFirst().get();
        ShadowBroadcastPendingResult pending = shadowOf(shadowOf(receiver).getOriginalPendingResult());
        // The future completes only when the receiver finishes the result it kept, so a receiver
        // that never finishes makes this wait fail with a timeout after 30 seconds.
        pending.getFuture().get(30, TimeUnit.SECONDS);
    }

    @Test
    public void confirmIsPostedToTheFirstEndpointThatTakesItAndTheNotificationCleared() throws Exception {
        tap("secret");

        assertEquals(1, server.requests.size());
        StandInServer.Request request = server.requests.get(0);
        assertEquals("POST /notifications/n-7/response", request.method + " " + request.path);
        assertEquals("{\"status\":\"confirmed\"}", request.body);
        assertEquals("Bearer secret", request.headers.get("authorization"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void blankTokenSendsNothingAndStillFinishes() throws Exception {
        // A single space counts as a blank token, so nothing is sent, yet tap() returning shows
        // that the broadcast was still finished.
        tap(" ");

        assertTrue(server.requests.isEmpty());
    }
}
