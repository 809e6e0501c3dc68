// Stand-in for the webview plugin's error for Dart (not served): built with a code, a message and details; keeps the message.
package webview;

public final class ProxyError extends RuntimeException {
    public ProxyError(String code, String message, Object details) {
        super(message);
    }
}
