// Stand-in for the APK expansion zip file library's ZipResourceFile (not available from any
// reachable repository). It is only named as a field type, so it is empty.
package com.android.vending.expansion.zipfile;

/**
 * Reads resources from expansion zip files.
 */
public class ZipResourceFile {
}
