// Stand-in for the Flutter host activity (not served): creates the engine's messenger and lets the app register its channels.
package host;

import android.app.Activity;
import android.os.Bundle;

import messaging.BinaryMessenger;

public class HostActivity extends Activity {
    private BinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        configureChannels(messenger);
    }

    // Called once the activity is created, as the host does when its engine is ready.
    protected void configureChannels(BinaryMessenger messenger) {
    }

    public BinaryMessenger getMessenger() {
        return messenger;
    }
}
