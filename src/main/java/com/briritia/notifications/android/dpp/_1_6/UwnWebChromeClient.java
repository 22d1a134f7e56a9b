package com.briritia.notifications.android.dpp._1_6;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Web chrome client for Android 1.6: shows a page's load progress in the title bar of the hosting
 * activity, which requests Window.FEATURE_PROGRESS.
 */
public class UwnWebChromeClient extends WebChromeClient {

	private Activity activity;

	public UwnWebChromeClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The window's progress runs from 0 to 10000; the WebView reports percent.
		activity.setProgress(newProgress * 100);
	}
}
