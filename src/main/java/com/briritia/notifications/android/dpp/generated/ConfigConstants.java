package com.briritia.notifications.android.dpp.generated;

/**
 * Configuration values that determine how the application communicates with
 * the back-end servers.
 * 
 * Logging flags should be turned down for release installations.
 * 
 */
public final class ConfigConstants {
	/**
	 * Matches the version segment at the end of WEB_SERVICE_URL_BASE, so change both together. The
	 * system property notifier.webservice.url points the app at another server.
	 */
	public static final String WEB_SERVICE_URL_BASE = System.getProperty("notifier.webservice.url", "https://mapps.service.example/mvaws/api/3.1/");
	public static final String KINITA_API_VERSION = "3.1";
	/**
	 * The username for the C2DM service.
	 */
	public static final String SENDER_GOOGLE_ID = "sender@mail.example";
	public static final String UWN_APP_ID = "YOUR_UWN_APP_ID";
	public static final String UWN_APP_PACKAGE = "com.briritia.notifications.android.dpp";

	public static final boolean LOG_ERROR = true;
	public static final boolean LOG_WARN = false;
	public static final boolean LOG_INFO = false;
	public static final boolean LOG_DEBUG = false;
	public static final boolean LOG_VERBOSE = false;

	/**
	 * Must equal NotificationProvider.AUTHORITY, or URIs built from this constant will not reach
	 * the provider.
	 */
	public static final String PROVIDER_AUTHORITY = "com.briritia.notifications.provider.dpp";

	private static final int LOG_LEVEL = 1;

	protected ConfigConstants() {
	}
};
