// Stand-in for the webview plugin's Pigeon reply handler (not served): hands Dart's answer to the callback.
package webview;

import functions.CallbackFunction;
import messaging.BinaryMessenger;

public final class ReplyCallback implements BinaryMessenger.Reply {
    private final CallbackFunction callback;

    public ReplyCallback(int kind, CallbackFunction callback) {
        this.callback = callback;
    }

    @Override
    public void reply(Object reply) {
        callback.invoke(reply);
    }
}
