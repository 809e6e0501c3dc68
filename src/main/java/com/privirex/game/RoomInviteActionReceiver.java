/*
 * Handles room-invite broadcasts off the main thread. goAsync keeps the broadcast alive after
 * onReceive returns, and its pending result is passed to a DispatchTask thread along with the
 * intent.
 */
package com.privirex.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.dispatch.DispatchTask;

public final class RoomInviteActionReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        BroadcastReceiver.PendingResult pendingResult = this.goAsync();

        (new Thread(new DispatchTask(intent, context, pendingResult, 10))).start();
    }
}
