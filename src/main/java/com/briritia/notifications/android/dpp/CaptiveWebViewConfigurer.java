/*
 * Sets up a WebView for in-app pages by enabling JavaScript and zoom, plus web databases and DOM
 * storage where the platform has them. It then installs a CaptiveWebViewClient that manages home
 * refresh, along with a chrome client. A static check, run once when the class loads, picks the
 * _2_0 chrome client when it is usable and the _1_6 one otherwise.
 */
package com.briritia.notifications.android.dpp;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.briritia.notifications.android.dpp._2_0.UwnWebChromeClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CaptiveWebViewConfigurer {

	/**
	 * Set only if checkAvailable returns without throwing; any Throwable, including a class that
	 * fails to load, leaves it false.
	 */
	private static boolean has_2_0_features = false;
	
	static {
		try {
			UwnWebChromeClient.checkAvailable();
			has_2_0_features = true;
		} catch (Throwable e) {}
	}
	
	@SuppressWarnings("deprecation")
	public static CaptiveWebViewClient configureWebView(WebView webView, Activity activity) {

		setWebSettings(webView.getSettings());

		CaptiveWebViewClient client = new CaptiveWebViewClient(activity, webView, true);

		webView.setWebViewClient(client);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebChromeClient(has_2_0_features ?
				new UwnWebChromeClient(activity) :
				new com.briritia.notifications.android.dpp._1_6.UwnWebChromeClient(activity));
		return client;
	}

	private static void setWebSettings(WebSettings settings) {
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		
		// Looked up by reflection, since these setters may be missing on the running platform.
		try {
			
			// The three setters run in order, so when one is missing the later ones are skipped
			// and earlier ones stay applied; without setDatabaseEnabled, neither the path nor DOM
			// storage is set.
			Class[] setDatabaseEnabledSignature = { Boolean.TYPE };
			Method setDatabaseEnabled = settings.getClass().getMethod("setDatabaseEnabled", setDatabaseEnabledSignature);
			setDatabaseEnabled.invoke(settings, true);

			Class[] setDatabasePathSignature = { String.class };
			Method setDatabasePath = settings.getClass().getMethod("setDatabasePath", setDatabasePathSignature);
			// Resolves to /data/data/com.briritia.notifications.android.dpp/webdbs.
			setDatabasePath.invoke(settings, String.format("/data/data/%s/webdbs", "com.briritia.notifications.android.dpp"));
			
			Class[] setDomStorageEnabledSignature = { Boolean.TYPE };
			Method setDomStorageEnabled = settings.getClass().getMethod("setDomStorageEnabled", setDomStorageEnabledSignature);
			setDomStorageEnabled.invoke(settings, true);

		} catch (NoSuchMethodException e) {
			// Setters not available; keep the default settings.
		} catch (InvocationTargetException e) {
            // Rethrows the setter's own exception unchecked, wrapping only checked causes.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
            throw new RuntimeException(e);
		}
	}
}
