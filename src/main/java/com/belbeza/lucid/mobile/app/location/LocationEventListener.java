/*
 * Callback that LocationHelper calls with each new or cached Location.
 */
package com.belbeza.lucid.mobile.app.location;

import android.location.Location;

public interface LocationEventListener {

	public void onLocationUpdated(Location location);

}
