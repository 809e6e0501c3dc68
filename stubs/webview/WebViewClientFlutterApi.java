// Stand-in for the webview plugin's WebViewClient Flutter API (not served).
package webview;

public final class WebViewClientFlutterApi {
    public final InstanceRegistry registry;

    public WebViewClientFlutterApi(InstanceRegistry registry) {
        this.registry = registry;
    }
}
