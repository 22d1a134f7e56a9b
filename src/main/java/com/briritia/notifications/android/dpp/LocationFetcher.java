/*
 * Gets one location fix for a delegate while a non-cancellable progress dialog is shown.
 * fetchLocation listens to the enabled network and GPS providers and keeps the most accurate fix.
 * It finishes early once a fix is better than 50 metres, or otherwise after 10 seconds. Every
 * outcome goes through delegateHandler, which stops updates, hides the dialog and then calls the
 * delegate.
 */
package com.briritia.notifications.android.dpp;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class LocationFetcher {
	
	private static final long LOCATION_FETCH_TIMEOUT = 10000l;
	private static final long LOCATION_UPDATE_INTERVAL_MIN = 500l;
	/**
	 * In metres, as Location.getAccuracy reports; a smaller value is a better fix.
	 */
	private static final float MAXIMUM_DESIRED_ACCURACY = 50.0f;
	
	public enum LocationFetcherFailureType {
		LOCATION_FETCHER_FAILURE_TYPE_DISABLED,
		LOCATION_FETCHER_FAILURE_TYPE_TIMEOUT,
	}
	
	private static final int MESSAGE_SUCCESS = 0;
	private static final int MESSAGE_TIMEOUT = 1;
	private static final int MESSAGE_DISABLED = 2;
	
	private Location bestLocation;
	private Context context;
	private LocationFetcherDelegate delegate;
	private LocationManager locationManager;
	private LocationFetcherHelper helper;
	private ProgressDialog progressDialog;
	
	/**
	 * Built without a looper, so it binds to the looper of the thread that creates the
	 * LocationFetcher, which must have one; delegate callbacks run on that thread.
	 */
	private final Handler delegateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			locationManager.removeUpdates(helper);
			progressDialog.hide();
			switch (msg.what) {
			case MESSAGE_SUCCESS:
				delegate.fetchLocationCompleted(bestLocation);
				break;
			case MESSAGE_TIMEOUT:
				// On timeout the best fix so far is reported even if it is worse than 50 m; the
				// fetch fails only when no fix came at all.
				if (bestLocation != null) {
					delegate.fetchLocationCompleted(bestLocation);
				} else {
					delegate.fetchLocationFailed(LocationFetcherFailureType.LOCATION_FETCHER_FAILURE_TYPE_TIMEOUT);
				}
				break;
			case MESSAGE_DISABLED:
				delegate.fetchLocationFailed(LocationFetcherFailureType.LOCATION_FETCHER_FAILURE_TYPE_DISABLED);
				break;
			default:
				throw new IllegalArgumentException("Invalid message value: " + Integer.toString(msg.what));
			}
		}
	};
	
	public LocationFetcher(Context context, LocationFetcherDelegate delegate) {
		this.context = context;
		this.delegate = delegate;
		locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
		helper = new LocationFetcherHelper();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getResources().getString(R.string.fetching_location_message));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
	}
	
	/**
	 * Drops any earlier listening and best fix first. Each enabled provider is asked for updates
	 * at least 500 ms apart with no minimum distance; with neither enabled, DISABLED is posted at
	 * once with no timeout.
	 */
	public void fetchLocation() {
		locationManager.removeUpdates(helper);
		
		bestLocation = null;
		
		progressDialog.show();
		
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		if (gpsEnabled || networkEnabled) {
			if (networkEnabled) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_INTERVAL_MIN, 0, helper);
			}
			if (gpsEnabled) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL_MIN, 0, helper);
			}
			delegateHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, LOCATION_FETCH_TIMEOUT);
		} else {
			delegateHandler.sendMessage(delegateHandler.obtainMessage(MESSAGE_DISABLED));
		}
	}
	
	private class LocationFetcherHelper implements LocationListener {
		
		@Override
		public void onLocationChanged(Location location) {
			synchronized (this) {
				// Keeps the lower accuracy value; fixes at 120 m then 30 m leave the 30 m one,
				// which is under 50 and ends the fetch.
				if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy()) {
					bestLocation = location;
				}
			}
			if (bestLocation.getAccuracy() < MAXIMUM_DESIRED_ACCURACY) {
				locationManager.removeUpdates(helper);
				// Drops the pending timeout so it does not fire as well.
				delegateHandler.removeMessages(MESSAGE_TIMEOUT);
				delegateHandler.sendEmptyMessage(MESSAGE_SUCCESS);
			}
		}
		
		@Override public void onProviderDisabled(String provider) {}
		@Override public void onProviderEnabled(String provider) {}
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
}
