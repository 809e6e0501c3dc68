package app.bridge;

import com.privirex.game.MainActivity;

/**
 * Runs on the main thread. Mode 0 plays a confirm haptic, and any other mode asks for notification
 * permission.
 */
public final class MainActivityTask implements Runnable {
   public final int mode;
   public final MainActivity activity;

   public MainActivityTask(MainActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch(mode) {
      case 0: {
         // 16 = HapticFeedbackConstants.CONFIRM
         activity.getWindow().getDecorView().performHapticFeedback(16);
         return;
      }
      default: {
         // This task is posted with a delay, so the activity may be gone by then. A result of 0
         // means already granted, so no prompt is shown.
         if (!activity.isFinishing() && !activity.isDestroyed()
               && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
            try {
               activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, activity.requestCode);
            } catch (Throwable ignored) {
            }
         }
         return;
      }
      }
   }
}
