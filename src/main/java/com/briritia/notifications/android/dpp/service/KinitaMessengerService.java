/*
 * Runs the polling alarm's and C2DM's intents on an IntentService worker thread while a partial
 * wake lock keeps the device awake. The broadcast side calls runIntentInService, which creates the
 * one static lock on first use, acquires it and starts this service with a copy of the intent.
 * onHandleIntent fetches unread messages or records a registration change through the
 * application's UwnWebService, then releases the lock in a finally block, so each acquire made by
 * runIntentInService is matched by one release.
 */
package com.briritia.notifications.android.dpp.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.briritia.notifications.android.dpp.UwnNotifierApplication;
import com.briritia.notifications.android.dpp.utility.PushNotificationUtils;
import com.briritia.notifications.android.dpp.webservice.UwnWebService;

/**
 * Handles the intents that KinitaMessengerBroadcastReceiver hands over (the polling alarm and
 * C2DM's broadcasts) on the service's worker thread. A partial wake lock keeps the device awake
 * from the hand-over until the intent is handled.
 */
public class KinitaMessengerService extends IntentService {

	/**
	 * One lock shared by every hand-over; a WakeLock counts acquires by default, so each acquire
	 * stays held until its own release.
	 */
	private static PowerManager.WakeLock wakeLock;

	public KinitaMessengerService() {
		super("KinitaMessengerService");
	}

	public static void runIntentInService(Context context, Intent intent) {
		// Synchronizing on the class stops two callers at once from each creating a lock.
		synchronized (KinitaMessengerService.class) {
			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KinitaMessengerService");
			}
		}
		// Acquiring before startService keeps the device from sleeping between the hand-over and
		// onHandleIntent.
		wakeLock.acquire();
		context.startService(new Intent(intent).setClassName(context, KinitaMessengerService.class.getName()));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String action = intent.getAction();
			UwnWebService webService = ((UwnNotifierApplication) getApplicationContext()).getWebService();
			// The alarm and a push message both lead to the same fetch.
			if ("kinita.intent.FETCH_MESSAGES".equals(action)
					|| "com.google.android.c2dm.intent.RECEIVE".equals(action)) {
				webService.getUnreadMessages();
			} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
				String registrationId = intent.getStringExtra("registration_id");
				// The reply carries registration_id on success, unregistered after an unregister,
				// or else an error.
				if (registrationId != null) {
					PushNotificationUtils.setRegistrationId(this, registrationId);
					webService.refreshKey(registrationId);
				} else if (intent.getStringExtra("unregistered") != null) {
					PushNotificationUtils.setRegistrationId(this, null);
				} else {
					Log.e(UwnNotifierApplication.LOG_TAG, "C2DM registration failed: " + intent.getStringExtra("error"));
				}
			}
		} finally {
			// Runs even when the handling throws or the action matches nothing, so no acquire is
			// left unreleased.
			wakeLock.release();
		}
	}
}
