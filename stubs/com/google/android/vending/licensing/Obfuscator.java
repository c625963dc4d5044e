// Stand-in for the Play licensing library's Obfuscator interface (not available from any
// reachable repository). No member of it is called, so it is empty.
package com.google.android.vending.licensing;

/**
 * Obfuscates the values a policy stores.
 */
public interface Obfuscator {
}
