// Stand-in for the Flutter host's method channel result (not served).
package channels;

public interface ChannelHost {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
