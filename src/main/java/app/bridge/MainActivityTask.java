/*
 * Runs one of two activity actions chosen by mode, and SignalMethodHandler posts it to the main
 * looper: mode 0 plays a confirm haptic on the window's decor view, and any other mode asks for
 * the notification permission.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.view.HapticFeedbackConstants;

import com.privirex.game.MainActivity;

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
         activity.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.CONFIRM);
         return;
      }
      default: {
         // This task is posted with a delay, so the activity may be gone by then. A granted
         // permission shows no prompt.
         if (!activity.isFinishing() && !activity.isDestroyed()
               && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            try {
               // An exception thrown by the request itself is swallowed, so it does not escape
               // into the main looper.
               activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, activity.requestCode);
            } catch (Throwable ignored) {
            }
         }
         return;
      }
      }
   }
}
