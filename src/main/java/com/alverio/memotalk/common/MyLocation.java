/*
 * A request holds one LocationResult until deliver hands it out and clears it. After that, a late
 * listener update or the timeout finds null and does nothing. A cached fix is posted rather than
 * delivered directly, so the callback never runs inside getLocation itself.
 */
package com.alverio.memotalk.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Finds the device's position once: the newest last fix of the enabled providers, else the first
 * new fix. With no provider, or no fix within FIX_TIMEOUT_MS, it hands over a Location at 0,0.
 * The result always arrives on the main thread and is never null.
 */
public class MyLocation {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private static final long FIX_TIMEOUT_MS = 20000;

	private LocationManager locationManager;
	private LocationResult locationResult;
	/**
	 * The Handler is bound to the main looper, which is why both the timeout and a cached fix are
	 * delivered on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// The Location is created with an empty provider name and no coordinates set, so its
			// latitude and longitude read as 0.
			deliver(new Location(""));
		}
	};

	public void getLocation(Context context, LocationResult result) {
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		List<String> providers = locationManager.getProviders(true);
		Location lastFix = null;
		for (String provider : providers) {
			Location location = locationManager.getLastKnownLocation(provider);
			// Providers with no last fix are skipped, and the newest fix wins. For example, gps at
			// time 100 and network at time 200 yields network.
			if (location != null && (lastFix == null || location.getTime() > lastFix.getTime())) {
				lastFix = location;
			}
		}

		if (lastFix != null) {
			final Location fix = lastFix;
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliver(fix);
				}
			});
		} else {
			for (String provider : providers) {
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
			}
			// With no enabled provider the timeout fires with zero delay, so the empty Location
			// arrives on the next loop turn rather than after 20 s.
			handler.postDelayed(timeout, providers.isEmpty() ? 0 : FIX_TIMEOUT_MS);
		}
	}

	private void deliver(Location location) {
		if (locationResult == null) return;
		handler.removeCallbacks(timeout);
		// Whichever path delivers first also cancels the other: the timeout is removed and the
		// listener stops receiving updates.
		locationManager.removeUpdates(locationListener);

		LocationResult result = locationResult;
		// The field is cleared before the callback runs, so a callback that calls getLocation
		// again keeps its new LocationResult.
		locationResult = null;
		result.gotLocation(location);
	}
}
