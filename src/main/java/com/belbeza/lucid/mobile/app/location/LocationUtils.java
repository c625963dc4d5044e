package com.belbeza.lucid.mobile.app.location;

import android.location.Location;

public class LocationUtils {

	private static final String LOG_TAG = LocationUtils.class.getSimpleName();

	/**
	 * 2 * 60 * 1000 = 120000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public static boolean isLocationBetter(Location location, Location currentBestLocation) {

		boolean isBetter = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			isBetter = true;
		}
		else {

			// Get the time difference.
			long timeDelta = location.getTime() - currentBestLocation.getTime();

			// If it's been more than two minutes since the current location, use the new location.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;	
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			if ( isSignificantlyNewer ) {
				isBetter = true;
			}
			else if ( isSignificantlyOlder ) {
				// If the new location is more than two minutes older, it must be worse
				isBetter = false;
			}
			else {

				// Check whether the new location fix is more or less accurate.
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// More than 200 m worse counts as significantly worse; a newer fix from the same
				// provider is still accepted up to that limit.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider.
				boolean isFromSameProvider = isSameProvider( location.getProvider(), currentBestLocation.getProvider() );

				// Determine the best location based in accuracy and newness.
				if ( isMoreAccurate ) {
					isBetter = true;
				}
				else if ( isNewer && !isLessAccurate ) {
					// A newer fix with equal accuracy wins; within two minutes, an older fix wins
					// only if it is more accurate.
					isBetter = true;
				}
				else if ( isNewer && !isSignificantlyLessAccurate && isFromSameProvider ) {
					isBetter = true;
				}
			}	

		}

		return isBetter;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider( String provider1, String provider2 ) {
		// Two null providers count as the same provider.
		return (provider1 == null) ? (provider2 == null) : provider1.equals(provider2);
	}

}
