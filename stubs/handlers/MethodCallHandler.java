// Stand-in for the Flutter host's method call handler (not served).
package handlers;

import calls.MethodCall;
import channels.ChannelHost;

public interface MethodCallHandler {
    void handleCall(MethodCall call, ChannelHost result) throws Exception;
}
