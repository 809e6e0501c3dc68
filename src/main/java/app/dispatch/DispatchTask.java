package app.dispatch;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import text.StringUtils;

/**
 * Work run on its own thread. Kind 10 sends the answer of a room invitation's Confirm or Decline
 * button to the server and clears the notification.
 */
public final class DispatchTask implements Runnable {
    public final Intent intent;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final int kind;

    public DispatchTask(Intent intent, Context context, BroadcastReceiver.PendingResult pendingResult, int kind) {
        this.intent = intent;
        this.context = context;
        this.pendingResult = pendingResult;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Kind 10 is the only kind: the broadcast is finished whatever happens below.
        try {
            String notificationId = this.intent.getStringExtra("notificationId");
            String status = this.intent.getStringExtra("status");
            // The token and endpoints are the ones RoomNotificationWorker reads.
            SharedPreferences preferences = this.context.getSharedPreferences("stage_rush_room_notifications", Context.MODE_PRIVATE);
            String accessToken = preferences.getString("access_token", "");
            if (accessToken == null || StringUtils.isBlank(accessToken)
                    || notificationId == null || StringUtils.isBlank(notificationId)) {
                return;
            }
            String endpointsValue = preferences.getString("endpoints", "");
            if (endpointsValue == null) {
                endpointsValue = "";
            }
            byte[] body = new JSONObject().put("status", status).toString().getBytes(StandardCharsets.UTF_8);
            // Endpoints are tried in order until one takes the answer with a 2xx status.
            for (String line : endpointsValue.split("\n")) {
                String endpoint = line.trim();
                if (endpoint.isEmpty()) {
                    continue;
                }
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(StringUtils.trimEnd(endpoint, '/') + "/notifications/"
                            + notificationId + "/response").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("accept", "application/json");
                    connection.setRequestProperty("content-type", "application/json");
                    connection.setRequestProperty("User-Agent", "DenCardX/background");
                    connection.setRequestProperty("X-Pinggy-No-Screen", "1");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                    int statusCode = connection.getResponseCode();
                    if (statusCode >= 200 && statusCode < 300) {
                        break;
                    }
                } catch (Exception ignored) {
                    // A dead endpoint moves on to the next one.
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // The worker posts the notification with no tag and the id's hash code.
            NotificationManager manager = (NotificationManager) this.context.getSystemService("notification");
            manager.cancel(notificationId.hashCode());
        } catch (Exception ignored) {
            // Nothing is left to answer: the broadcast is only finished.
        } finally {
            this.pendingResult.finish();
        }
    }
}
