// The start run: MainActivity under Robolectric with the stand-ins; this class plays the Dart side.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import calls.MethodCall;
import com.privirex.game.MainActivity;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import messaging.BinaryMessenger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartRun {
    /**
     * Lets the class run as a plain program: JUnitCore runs the single test, each failure's stack
     * trace is printed, and the exit status is 0 only when the run passed.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(StartRun.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The served folder: example/server plus a made-up 5 MiB update file.
        File root = Files.createTempDirectory("stand-in").toFile();
        // deleteOnExit removes entries in reverse order of registration, so this directory,
        // registered before its files below, is tried last, once they are gone.
        root.deleteOnExit();
        // The path is relative, so the run must start in the folder holding example; listFiles
        // returns null otherwise and the loop throws.
        for (File file : new File("example/server").listFiles()) {
            Files.copy(file.toPath(), new File(root, file.getName()).toPath());
        }
        // 5 << 20 is 5,242,880 bytes; seeding Random with 1 gives the same bytes on every run.
        byte[] apk = new byte[5 << 20];
        new Random(1).nextBytes(apk);
        Files.write(new File(root, "stage-rush-demo.apk").toPath(), apk);
        for (File file : root.listFiles()) {
            file.deleteOnExit();
        }
        try (StandInServer server = new StandInServer(root, true)) {
            Application app = RuntimeEnvironment.getApplication();
            // The user has allowed notifications, and the device is on a validated network.
            shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService("connectivity");
            NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            // The capabilities are attached to the active network, so code that asks for the
            // active network's capabilities sees internet and validated.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);

            // setup() drives the activity through creation to resume before its messenger is
            // taken.
            BinaryMessenger messenger = Robolectric.buildActivity(MainActivity.class).setup().get().getMessenger();
            // Messages the app sends toward Dart are printed, and each one that expects a reply
            // gets null, so no app-side callback is left waiting.
            messenger.dart = (channel, message, reply) -> {
                Object shown = message instanceof MethodCall
                        ? ((MethodCall) message).method + " " + ((MethodCall) message).arguments : message;
                System.out.println("  app -> dart " + channel + " " + shown);
                if (reply != null) {
                    reply.reply(null);
                }
            };
            // The script path comes from the calls system property; each line holds a channel, a
            // method name and optional JSON arguments, with {server} replaced by the server's URL.
            for (String line : Files.readAllLines(new File(System.getProperty("calls", "example/calls.txt")).toPath())) {
                line = line.replace("{server}", server.url()).trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The limit of 3 keeps spaces inside the JSON: c m {"a": 1} splits into c, m and
                // {"a": 1}.
                String[] parts = line.split("\\s+", 3);
                Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
                System.out.println("dart -> app " + parts[0] + " " + parts[1] + (arguments == null ? "" : " " + arguments));
                // Replies are the method channel's envelopes: [result], [code, message, details], or null.
                String[] answer = new String[1];
                // For example, [42] prints success 42, while a three-element [code, message,
                // details] list prints as error followed by the whole list.
                messenger.deliver(parts[0], new MethodCall(parts[1], arguments), reply -> answer[0] = reply == null
                        ? "notImplemented" : ((List<?>) reply).size() == 1 ? "success " + ((List<?>) reply).get(0) : "error " + reply);
                // Pumps the main looper until a reply arrives or the timeout property's
                // milliseconds pass (30000 by default); on timeout the answer stays null and the
                // next line still runs.
                idle(() -> answer[0] != null, Long.getLong("timeout", 30000));
                System.out.println("  reply " + (answer[0] == null ? "none (timed out)" : answer[0]));
            }
            // Background work (the notifications worker) gets a moment to finish.
            idle(() -> false, Long.getLong("settle", 3000));
            server.requests.forEach(request -> System.out.println("server got " + request));
            NotificationManager manager = (NotificationManager) app.getSystemService("notification");
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                List<String> buttons = new ArrayList<>();
                // actions is null for a notification without buttons, which leaves the list empty.
                for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                    buttons.add(String.valueOf(n.actions[i].title));
                }
                System.out.println("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | buttons " + buttons);
            }
        }
    }

    // Runs the main looper (where background threads post their results) until done or the time is up.
    private static void idle(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Turns parsed JSON into plain Java values, recursing into objects and arrays: {"a":[1,null]}
     * becomes a map from a to [1, null], JSONObject.NULL becomes null and other values pass
     * through unchanged.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
