package app.bridge;

import android.media.MediaPlayer;

import com.privirex.game.MainActivity;

/**
 * Frees each one-shot player once its playback finishes.
 */
public final class PlayerReleaseListener implements MediaPlayer.OnCompletionListener {
   @Override
   public final void onCompletion(MediaPlayer player) {
      int initFlag = MainActivity.ZERO_FLAG;
      player.release();
   }
}
