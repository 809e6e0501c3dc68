// Stand-in for the Flutter message codec a Pigeon channel is built with (not served): the stand-in messenger passes messages as plain objects, so nothing is encoded.
package messaging;

public final class MessageCodec {
}
