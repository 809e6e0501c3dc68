/*
 * Releases each MediaPlayer it is set on once playback completes, freeing the player.
 */
package app.bridge;

import android.media.MediaPlayer;

public final class PlayerReleaseListener implements MediaPlayer.OnCompletionListener {
   @Override
   public final void onCompletion(MediaPlayer player) {
      player.release();
   }
}
