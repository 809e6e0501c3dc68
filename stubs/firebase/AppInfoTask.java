// Stand-in for the Firebase core plugin's task that describes an initialized app (not served).
package firebase;

import appcore.AppInstance;
import tasks.CompletionSource;

public final class AppInfoTask implements Runnable {
    private final AppInstance app;
    private final CompletionSource source;

    public AppInfoTask(FirebaseCoreBridge plugin, AppInstance app, CompletionSource source) {
        this.app = app;
        this.source = source;
    }

    @Override
    public void run() {
        source.setResult(new InitializedAppInfo(app.name, app.options));
    }
}
