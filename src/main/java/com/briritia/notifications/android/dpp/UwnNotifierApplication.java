package com.briritia.notifications.android.dpp;

import android.app.Application;

import com.briritia.notifications.android.dpp.webservice.UwnWebService;

/**
 * Always available application context that maintains the UWN Web Service object
 * and the polling manager.
 */
public class UwnNotifierApplication extends Application {

	/**
	 * This is the tag the action handlers use when logging errors.
	 */
	public static final String LOG_TAG = "UwnNotifier";
	
	private final UwnWebService webService;
	private final PollingManager pollingManager;
	
	/**
	 * Handlers reach these shared instances by casting getApplicationContext() to this class, so
	 * the app must run with it as its Application.
	 */
	public UwnNotifierApplication() {
		this.webService = new UwnWebService(this);
		this.pollingManager = new PollingManager(this);
	}
	
	public UwnWebService getWebService() { return webService; }
	public PollingManager getPollingManager() { return pollingManager; }
}
