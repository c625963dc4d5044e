// Stand-in for the Play licensing library's Policy interface (not available from any reachable
// repository). Only the response codes that callers and LicenseChecker use.
package com.google.android.vending.licensing;

/**
 * Response codes of a licence check.
 */
public interface Policy {

	/** The check could not be completed; the user may try again. */
	int RETRY = 0x0123;

	/** The application is not licensed to this user. */
	int NOT_LICENSED = 0x0231;

}
