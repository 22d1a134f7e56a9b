package com.briritia.notifications.android.dpp._2_0;

import android.app.Activity;
import android.webkit.WebStorage;

/**
 * Web chrome client for Android 2.0 and later, which adds web database storage. It refers to
 * WebStorage, so the class fails to load on Android 1.6.
 */
public class UwnWebChromeClient extends com.briritia.notifications.android.dpp._1_6.UwnWebChromeClient {

	/**
	 * Throws when this class can't be loaded on the running platform.
	 */
	public static void checkAvailable() {
	}

	public UwnWebChromeClient(Activity activity) {
		super(activity);
	}

	/**
	 * The pages keep their data in web databases (CaptiveWebViewConfigurer turns them on), so a
	 * database is given the room it asks for.
	 */
	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
			long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
		quotaUpdater.updateQuota(estimatedDatabaseSize);
	}
}
