// Stand-in for the Play licensing library's LicenseCheckerCallback (not available from any
// reachable repository). The int-based form that InitActivity.CheckerCallback implements.
package com.google.android.vending.licensing;

/**
 * Receives the result of a licence check.
 */
public interface LicenseCheckerCallback {

	/**
	 * The application is licensed.
	 *
	 * @param reason a Policy response code
	 */
	void allow(int reason);

	/**
	 * The application is not licensed.
	 *
	 * @param reason a Policy response code, e.g. Policy.NOT_LICENSED or Policy.RETRY
	 */
	void dontAllow(int reason);

	/**
	 * The check could not be made because of an error in the application.
	 */
	void applicationError(int errorCode);

}
