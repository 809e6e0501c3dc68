// Stand-in for the Flutter basic message channel that Pigeon calls use (not served): sends a message on a named channel.
package channels;

import messaging.BinaryMessenger;
import messaging.MessageCodec;

public final class PigeonChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public PigeonChannel(BinaryMessenger messenger, String name, MessageCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(Object message, BinaryMessenger.Reply reply) {
        messenger.send(name, message, reply);
    }
}
