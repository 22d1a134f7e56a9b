/*
 * On any broadcast it receives, casts the application context to UwnNotifierApplication and calls
 * startPolling on that application's polling manager.
 */
package com.briritia.notifications.android.dpp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briritia.notifications.android.dpp.UwnNotifierApplication;

public class StartupIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // When starting up, set the PollingManager state to active.
        ((UwnNotifierApplication)context.getApplicationContext()).getPollingManager().startPolling();
    }
}
