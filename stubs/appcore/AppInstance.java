// Stand-in for Firebase core's app (not served): a named app with its options.
package appcore;

import android.content.Context;

public final class AppInstance {
    public final String name;
    public final AppOptions options;

    private AppInstance(String name, AppOptions options) {
        this.name = name;
        this.options = options;
    }

    public static AppInstance initialize(Context context, String name, AppOptions options) {
        return new AppInstance(name, options);
    }
}
