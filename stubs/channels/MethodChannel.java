// Stand-in for the Flutter host's method channel (not served). Replies go back as Flutter's envelopes:
// success [result], error [code, message, details], not implemented null.
package channels;

import java.util.Arrays;
import java.util.Collections;

import calls.MethodCall;
import handlers.MethodCallHandler;
import messaging.BinaryMessenger;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            ChannelHost result = new ChannelHost() {
                @Override
                public void success(Object value) {
                    reply.reply(Collections.singletonList(value));
                }

                @Override
                public void error(String code, String errorMessage, Object details) {
                    reply.reply(Arrays.asList(code, errorMessage, details));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.handleCall((MethodCall) message, result);
            } catch (Exception e) {
                result.error("error", e.getMessage(), null);
            }
        });
    }

    // Sends a call to Dart; its answer is not awaited.
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments), null);
    }
}
