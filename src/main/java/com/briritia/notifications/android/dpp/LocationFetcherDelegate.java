/*
 * Receives the end of one location fetch: a fix, or the failure type.
 */
package com.briritia.notifications.android.dpp;

import android.location.Location;

public interface LocationFetcherDelegate {

	public void fetchLocationCompleted(Location location);
	public void fetchLocationFailed(LocationFetcher.LocationFetcherFailureType failureType);
}
