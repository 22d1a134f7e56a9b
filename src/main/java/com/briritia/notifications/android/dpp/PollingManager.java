package com.briritia.notifications.android.dpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briritia.notifications.android.dpp.utility.PushNotificationUtils;

import java.util.Calendar;

/**
 * Polling manager that manages background polling of the web service, scheduling polling
 * at the specified interval and/or preference
 */
public class PollingManager {
	
	private Context hostContext;

	// Flag to indicate if the context is currently active.
	private boolean active;
	
	public PollingManager(Context hostContext) {
		this.hostContext = hostContext;
		this.active = false;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public boolean isActive() {
		return this.active;
	}
	
	public void startPolling() { this.startPolling(null, false); }
	public void startPolling(boolean force) { this.startPolling(null, force); }
	public void startPolling(int newInterval) { this.startPolling(newInterval, false); }
	
	/**
	 * Polling is scheduled only when push is unsupported. force ignores the polling-enabled
	 * preference. A null interval falls back to the stored preference in minutes, while a given
	 * interval is already in milliseconds.
	 */
	public void startPolling(Integer interval, boolean force) {

		if (!PushNotificationUtils.supportsPush()) {

			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this.hostContext);

			// determine if polling is enabled and if polling is enabled set timer
			if (force || sharedPreferences.getBoolean(PreferenceKeys.POLLING_ENABLED, true)) {

				int pollingIntervalMillis = getPollingIntervalMillis(interval);

				AlarmManager alarmManager = (AlarmManager) this.hostContext
						.getSystemService(Context.ALARM_SERVICE);

				// The first poll fires one full interval from now, not immediately.
				Calendar nextPollTime = Calendar.getInstance();
				nextPollTime.add(Calendar.MILLISECOND, pollingIntervalMillis);

				// setup pending intent to broadcast the
				// kinita.intent.FETCH_MESSAGES intent as
				// a repeating alarm at the currently specified interval
				Intent fetchMessagesIntent = new Intent("kinita.intent.FETCH_MESSAGES");
				fetchMessagesIntent.addCategory("com.briritia.notifications.android.dpp");
				// The action, category and request code 0 must match stopBackgroundPolling so both
				// resolve to the same PendingIntent. Scheduling again therefore replaces the
				// existing alarm rather than adding a second one.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						this.hostContext, 0, fetchMessagesIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
						nextPollTime.getTimeInMillis(), pollingIntervalMillis,
						pendingIntent);
			}
		}
	}
	
	public void stopBackgroundPolling() {
		AlarmManager alarmManager = (AlarmManager) this.hostContext
				.getSystemService(Context.ALARM_SERVICE);

		// cancel the pending intent that broadcasts the
		// kinita.intent.FETCH_MESSAGES intent
		Intent fetchMessagesIntent = new Intent("kinita.intent.FETCH_MESSAGES");
		// This must match startPolling's intent exactly, or cancel finds no alarm to remove.
		fetchMessagesIntent.addCategory("com.briritia.notifications.android.dpp");
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this.hostContext, 0,
				fetchMessagesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}
	
	protected int getPollingIntervalMillis(Integer intervalOverride) {
		
		int pollingIntervalMillis;
		
		if (intervalOverride != null) {
			pollingIntervalMillis = intervalOverride;
		} else {				
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this.hostContext);
		
			// The value is stored as a string of minutes and defaults to "60" when unset. A
			// non-numeric value makes Integer.valueOf throw.
			String pollingIntervalPreference = sharedPreferences.getString(PreferenceKeys.POLLING_INTERVAL, "60");

			int pollingIntervalMins = Integer.valueOf(pollingIntervalPreference);
			// For example, "15" becomes 15 * 60 * 1000 = 900000 ms, and the default gives 3600000
			// ms.
			pollingIntervalMillis = pollingIntervalMins * 60 * 1000; // mins to millis
			
		}
		return pollingIntervalMillis;
	}

}
