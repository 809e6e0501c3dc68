package dispatch;

import com.privirex.game.MainActivity;

import channels.ChannelHost;

/**
 * Posted to the main thread by the update download. Kind 12 replies UPDATE_DOWNLOAD_FAILED with
 * the failure's message; kind 13 sends a progress map to Dart on the app update channel.
 */
public final class MainThreadCallback implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public MainThreadCallback(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        if (this.kind == 12) {
            ((ChannelHost) this.target).error("UPDATE_DOWNLOAD_FAILED", ((Throwable) this.payload).getMessage(), null);
        } else {
            ((MainActivity) this.target).appUpdateMethodChannel.invokeMethod("downloadProgress", this.payload);
        }
    }
}
