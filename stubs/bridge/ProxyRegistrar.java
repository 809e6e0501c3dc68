// Stand-in for the webview plugin's proxy API registrar (not served): the instance registry and the channel to Dart.
package bridge;

import messaging.BinaryMessenger;
import messaging.MessageCodec;
import webview.InstanceRegistry;

public final class ProxyRegistrar {
    public final InstanceRegistry instanceRegistry;
    public final BinaryMessenger messenger;
    private final MessageCodec codec;

    public ProxyRegistrar(InstanceRegistry instanceRegistry, BinaryMessenger messenger, MessageCodec codec) {
        this.instanceRegistry = instanceRegistry;
        this.messenger = messenger;
        this.codec = codec;
    }

    public MessageCodec getCodec() {
        return codec;
    }
}
