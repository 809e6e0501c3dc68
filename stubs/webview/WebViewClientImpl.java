// Stand-in for the webview plugin's WebViewClient (not served): the client and the API that reports its callbacks.
package webview;

public final class WebViewClientImpl {
    public final WebViewClientApi api;

    public WebViewClientImpl(WebViewClientApi api) {
        this.api = api;
    }
}
