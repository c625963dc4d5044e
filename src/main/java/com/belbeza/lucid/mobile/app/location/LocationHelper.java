/*
 * Registers itself with the system LocationManager for network and GPS updates and forwards every
 * fix, plus each provider's cached last fix, to one LocationEventListener. startListening sets the
 * listener and the listening flag; stopListening removes the registrations and clears the flag.
 */
package com.belbeza.lucid.mobile.app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.belbeza.lucid.mobile.core.utils.L;

public class LocationHelper implements LocationListener {
	
	private static final String LOG_TAG = LocationHelper.class.getSimpleName();

	/**
	 * Updates come at most every 30000 ms and only after moving 10 metres, as the Android minTime
	 * and minDistance arguments.
	 */
	private static final long MIN_TIME_BETWEEN_UPDATES = 30000;
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	
	private boolean listening;

	private Context mContext;
	
	private LocationEventListener listener;

	public LocationHelper(Context context) {
		mContext = context;
	}

	public boolean startListening(LocationEventListener listener) {

		this.listener = listener;

		boolean startedService = false;

		try {

			LocationManager lm = getLocationManager(mContext);

			boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// Returns true only when at least one provider is enabled and every registration
			// succeeded. With both enabled, network registers first, so the listener can receive
			// two cached fixes at once.
			if (gpsEnabled || networkEnabled) {

				if (networkEnabled) {
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BETWEEN_UPDATES, 
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					requestLastLocation(LocationManager.NETWORK_PROVIDER);
				}

				if (gpsEnabled) {
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES, 
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					requestLastLocation(LocationManager.GPS_PROVIDER);
				}

				listening = true;

				startedService = true;
			}

		}
		catch (Exception exp) {
			// Any exception, such as a SecurityException without location permission, is logged
			// and false is returned; listening stays false even if one provider was already
			// registered.
			L.e(LOG_TAG, "startListening, exception: " + exp.getMessage(), exp);
		}

		return startedService;
	}

	public void stopListening() {
		try {
			LocationManager lm = getLocationManager(mContext);
			lm.removeUpdates(this);
		}
		finally {
			listening = false;
		}
	}

	public boolean isListening() {	
		return listening;
	}

	private void requestLastLocation( String provider ) {
		// Last known location?
		LocationManager lm = getLocationManager(mContext);
		Location lastLoc = lm.getLastKnownLocation(provider);
		if (lastLoc != null && listener != null) {
			listener.onLocationUpdated(lastLoc);
		}
	}
	
	private LocationManager getLocationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (listener != null) {
			listener.onLocationUpdated(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
