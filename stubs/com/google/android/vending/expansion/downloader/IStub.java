// Stand-in for the APK expansion downloader library's IStub (not available from any reachable
// repository). The members InitActivity calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Client side of the connection to the download service.
 */
public interface IStub {

	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);

}
