// Stand-in for the webview plugin's WebViewClient Dart API (not served).
package webview;

import bridge.ProxyRegistrar;

public final class WebViewClientApi {
    public final ProxyRegistrar registrar;

    public WebViewClientApi(ProxyRegistrar registrar) {
        this.registrar = registrar;
    }
}
