// Stand-in for the Flutter host's method call (not served): a method name and its arguments.
package calls;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // The named value of a map argument, or null when absent.
    public <T> T argument(String key) {
        return arguments instanceof Map ? (T) ((Map) arguments).get(key) : null;
    }
}
