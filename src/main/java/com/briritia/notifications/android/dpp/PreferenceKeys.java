/*
 * Shared keys for the app's default shared preferences, so that code reading and writing a setting
 * uses the same name. The protected constructor keeps the class from being created outside its
 * package and subclasses.
 */
package com.briritia.notifications.android.dpp;

/**
 * Common preference keys to the application
 */
public class PreferenceKeys {
	public static final String HOME_URL = "home_url";
	public static final String REGISTER_URL = "reg_url";
	
	public static final String POLLING_ENABLED="polling_enabled";
	/**
	 * The value is stored as a string holding a number of minutes, and the polling manager parses
	 * it into milliseconds.
	 */
	public static final String POLLING_INTERVAL="polling_interval";
	
	public static final String NOTIFICATION_SOUND="notification_sound";
	public static final String NOTIFICATION_VIBRATION="notification_vibration";

	public static final String FIRST_LAUNCH="first_launch";
	public static final String HOME_NEEDS_REFRESH="home_needs_refresh";
	public static final String MINUTE_ENABLED = "minute_enabled";
	
	public static final String RECIPIENT_ID="recipient_id";
	
	public static final String USERNAME="username";
	
	public static final String AUTHENTICATED="authenticated";
	public static final String AUTH_TOKEN="authToken";


	protected PreferenceKeys() {}
}
