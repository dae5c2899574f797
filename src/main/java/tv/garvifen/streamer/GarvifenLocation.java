/*
 * Picks a location provider once and forwards each fix to the current control session as a GPS
 * update, with the fix time formatted as "yyyy-MM-dd HH:mm:ss". The constructor must run first
 * because it fills the static manager and provider that startListening and stopListening use;
 * getLocationManager returns null before that. startListening replays the last known fix before
 * asking for updates, and stopListening detaches the same listener.
 */
package tv.garvifen.streamer;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * This class is responsible for starting and 
 * stopping GPS sensor monitor through a LocationListener.
 * 
 */

public class GarvifenLocation {

	private static LocationManager mLocationManager;
	private static String provider;
	/**
	 * Used only in onLocationChanged; SimpleDateFormat keeps internal state and is not safe for
	 * concurrent use.
	 */
	private final Format formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			GarvifenControlSession session = GarvifenControlSession.getCurrent();

			// Uses the fix's own timestamp, not the time it was received.
			String now = formatter.format(new Date(location.getTime()));
			session.performGPSUpdate(location, now);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("Garvifen", "> GarvifenLocation.onStatusChanged <");
		}

		public void onProviderEnabled(String provider) {
			Log.d("Garvifen", "> GarvifenLocation.onProviderEnabled <");
		}

		public void onProviderDisabled(String provider) {
			Log.d("Garvifen", "> GarvifenLocation.onProviderDisabled <");
		}
	};

	public static LocationManager getLocationManager() {
		return mLocationManager;
	}

	GarvifenLocation(Context c) {
		mLocationManager = (LocationManager) c
				.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		// The true argument limits the choice to enabled providers; when none matches, GPS is used
		// even if it is disabled.
		provider = mLocationManager.getBestProvider(criteria, true);
		if (provider == null) {
			provider = LocationManager.GPS_PROVIDER;
		}
	}

	protected void startListening() {
		Log.d("Garvifen", "> GarvifenLocation.startListening");

		Location lastKnown = mLocationManager.getLastKnownLocation(provider);
		if (lastKnown != null) {
			// Delivers the last known fix at once, so the session has a position before the first
			// live update arrives.
			locationListener.onLocationChanged(lastKnown);
		}
		// Zero minimum time and zero minimum distance ask for every update the provider produces.
		mLocationManager.requestLocationUpdates(provider, 0, 0, locationListener);

		Log.d("Garvifen", "< GarvifenLocation.startListening");
	}

	protected void stopListening() {
		Log.d("Garvifen", "> GarvifenLocation.stopListening");

		if (mLocationManager != null) {
			mLocationManager.removeUpdates(locationListener);
		}

		Log.d("Garvifen", "< GarvifenLocation.stopListening");
	}
}
