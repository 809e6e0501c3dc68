// Stand-in for the Flutter engine's binary messenger (not served): messages pass as plain objects by channel name.
package messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    // The app's side of a channel: takes a message and answers through the reply.
    public interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    // Takes the answer to a message; null means the other side has no handler.
    public interface Reply {
        void reply(Object reply);
    }

    // The Dart side: gets every message the app sends.
    public interface DartListener {
        void onMessage(String channel, Object message, Reply reply);
    }

    private final Map<String, MessageHandler> handlers = Collections.synchronizedMap(new HashMap<>());

    // Every message the app sent to Dart, as {channel, message}.
    public final List<Object[]> sent = Collections.synchronizedList(new ArrayList<>());

    public DartListener dart;

    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    // App -> Dart: recorded, then handed to the Dart listener; without one the reply gets null.
    public void send(String channel, Object message, Reply reply) {
        sent.add(new Object[] {channel, message});
        DartListener listener = dart;
        if (listener != null) {
            listener.onMessage(channel, message, reply);
        } else if (reply != null) {
            reply.reply(null);
        }
    }

    // Dart -> app: handed to the handler registered for the channel; without one the reply gets null.
    public void deliver(String channel, Object message, Reply reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply);
        } else {
            reply.reply(null);
        }
    }
}
