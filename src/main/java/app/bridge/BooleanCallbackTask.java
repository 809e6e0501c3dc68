/*
 * Runnable that reports a fixed Boolean through the ChannelHost's success call: TRUE when built
 * with mode 0, FALSE for every other mode value.
 */
package app.bridge;

import channels.ChannelHost;

public final class BooleanCallbackTask implements Runnable {
   public final int mode;
   public final ChannelHost callback;

   public BooleanCallbackTask(ChannelHost callback, int mode) {
      this.mode = mode;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch(mode) {
      case 0: {
         callback.success(Boolean.TRUE);
         return;
      }
      default: {
         callback.success(Boolean.FALSE);
         return;
      }
      }
   }
}
