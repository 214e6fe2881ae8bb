/*
 * Bridges the hourly broadcast from RingHourlySyncService to RingPassiveSyncCoordinator, passing
 * the application context.
 */
package com.example.ycblesdkdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RingPassiveSyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !RingHourlySyncService.ACTION_HOURLY_SYNC.equals(intent.getAction())) {
            return;
        }
        Log.d("RingHealth", "passiveSyncReceiver tick");
        RingPassiveSyncCoordinator.trigger(context.getApplicationContext());
    }
}
