// Stand-in for the Firebase core plugin's answer about an initialized app (not served): its name and options.
package firebase;

import appcore.AppOptions;

public final class InitializedAppInfo {
    public final String name;
    public final AppOptions options;

    public InitializedAppInfo(String name, AppOptions options) {
        this.name = name;
        this.options = options;
    }
}
