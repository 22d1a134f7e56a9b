/*
 * Receives a broadcast and hands its intent to KinitaMessengerService through runIntentInService.
 * It then reports RESULT_OK, with no result data or extras, back to the broadcast.
 */
package com.briritia.notifications.android.dpp.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briritia.notifications.android.dpp.service.KinitaMessengerService;

public class KinitaMessengerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // hand the intent over to the service for processing
        KinitaMessengerService.runIntentInService(context, intent);
        setResult(Activity.RESULT_OK, null, null);
    }
}
