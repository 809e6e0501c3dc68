// Stand-in for the webview plugin's instance manager (not served): the instance store and the channel to Dart.
package app.dispatch;

import messaging.BinaryMessenger;
import messaging.MessageCodec;
import webview.InstanceStore;

public final class InstanceManager {
    public final InstanceStore instanceStore;
    public final BinaryMessenger messenger;
    private final MessageCodec codec;

    public InstanceManager(InstanceStore instanceStore, BinaryMessenger messenger, MessageCodec codec) {
        this.instanceStore = instanceStore;
        this.messenger = messenger;
        this.codec = codec;
    }

    public MessageCodec codec() {
        return codec;
    }
}
