// Stand-in for the Play licensing library's LicenseChecker (not available from any reachable
// repository). There is no licence server here, so every check is refused: checkAccess always
// calls dontAllow(Policy.NOT_LICENSED) and never allow.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Checks whether the application is licensed.
 */
public class LicenseChecker {

	/**
	 * Key ignored here; the library decodes it.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/**
	 * Refuses at once, on the calling thread.
	 */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	/**
	 * Nothing to release, since no service is bound.
	 */
	public synchronized void onDestroy() {
	}

}
