// Stand-in for the Firebase core Flutter plugin (not served): the app context and the auth domains set per app.
package firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseCoreBridge {
    public static final Map<String, String> authDomains = new HashMap<>();

    public final Context context;

    public FirebaseCoreBridge(Context context) {
        this.context = context;
    }
}
