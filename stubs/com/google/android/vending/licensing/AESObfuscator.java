// Stand-in for the Play licensing library's AESObfuscator (not available from any reachable
// repository). Only the constructor is called; it keeps nothing.
package com.google.android.vending.licensing;

/**
 * Obfuscator keyed on a salt, the package name and the device id.
 */
public class AESObfuscator implements Obfuscator {

	/**
	 * Keeps nothing, unlike the library, which derives a key.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}

}
