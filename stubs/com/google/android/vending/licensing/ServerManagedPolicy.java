// Stand-in for the Play licensing library's ServerManagedPolicy (not available from any reachable
// repository). Only the constructor is called; it keeps nothing.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Policy whose settings would come from the licence server.
 */
public class ServerManagedPolicy implements Policy {

	/**
	 * Loads no saved preferences.
	 */
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}

}
