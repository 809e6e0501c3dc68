/*
 * A ChannelHost that captures one reply from SignalMethodHandler as a two-element list: "success"
 * or the error code first, then the result or message. call builds the argument map from
 * alternating keys and values, runs the handler in the given mode, and polls until a reply
 * arrives. until drains the main looper between checks so that replies posted there get delivered.
 */
package app.bridge;

import static org.junit.Assert.assertTrue;

import com.privirex.game.MainActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import calls.MethodCall;
import channels.ChannelHost;

// Records a handler's reply; replies posted from other threads arrive through the main looper.
final class Reply implements ChannelHost {
    /**
     * volatile because the reply may be set on another thread while the test thread polls.
     */
    volatile List<Object> got;

    static Reply call(MainActivity activity, int mode, String method, Object... args) throws Exception {
        Map<String, Object> map = new HashMap<>();
        // Arguments come in key, value order; an odd count throws at args[i + 1].
        for (int i = 0; i < args.length; i += 2) {
            map.put((String) args[i], args[i + 1]);
        }
        Reply reply = new Reply();
        new SignalMethodHandler(activity, mode).handleCall(new MethodCall(method, map), reply);
        until(() -> reply.got != null);
        return reply;
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 20 ms, about 30 seconds, followed by one last check that fails
        // with "timed out".
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * For a success this is the result; for an error it is the message.
     */
    Object value() {
        return got.get(1);
    }

    @Override
    public void success(Object result) {
        got = Arrays.asList("success", result);
    }

    @Override
    public void error(String code, String message, Object details) {
        got = Arrays.asList(code, message);
    }

    @Override
    public void notImplemented() {
        got = Arrays.asList("notImplemented", null);
    }
}
