package app.bridge;

import com.privirex.game.MainActivity;

import channels.ChannelHost;

/**
 * Delivers a fixed reply as a postable Runnable: TRUE in mode 0, FALSE in any other mode.
 */
public final class BooleanCallbackTask implements Runnable {
   public final int mode;
   public final ChannelHost callback;

   public BooleanCallbackTask(ChannelHost callback, int mode) {
      this.mode = mode;
      this.callback = callback;
   }

   @Override
   public final void run() {
      int mode = this.mode;
      ChannelHost callback = this.callback;
      switch(mode) {
      case 0: {
         int initFlag = MainActivity.ZERO_FLAG;
         callback.success(Boolean.TRUE);
         return;
      }
      default: {
         int initFlag = MainActivity.ZERO_FLAG;
         callback.success(Boolean.FALSE);
         return;
      }
      }
   }
}
