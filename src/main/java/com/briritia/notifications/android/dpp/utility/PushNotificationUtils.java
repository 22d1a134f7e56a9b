package com.briritia.notifications.android.dpp.utility;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Registration with C2DM push, which Android 2.2 (API 8) and later support. The registration id
 * arrives later in a REGISTRATION broadcast; KinitaMessengerService stores it here.
 */
public class PushNotificationUtils {

	private static final String REGISTRATION_ID = "c2dm_registration_id";

	protected PushNotificationUtils() {
	}

	public static boolean supportsPush() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static void register(Context context, String sender) {
		Intent registrationIntent = c2dmIntent(context, "com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("sender", sender);
		context.startService(registrationIntent);
	}

	public static void unregister(Context context) {
		context.startService(c2dmIntent(context, "com.google.android.c2dm.intent.UNREGISTER"));
		setRegistrationId(context, null);
	}

	/**
	 * Null when the device has no registration.
	 */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(REGISTRATION_ID, null);
	}

	public static void setRegistrationId(Context context, String registrationId) {
		// Putting null removes the key.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(REGISTRATION_ID, registrationId).commit();
	}

	/**
	 * C2DM knows the app by the PendingIntent in the "app" extra.
	 */
	private static Intent c2dmIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		return intent;
	}
}
