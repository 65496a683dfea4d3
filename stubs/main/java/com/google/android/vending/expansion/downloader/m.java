/*
 * Stand-in for the downloader library's client interface (called members only): what the
 * download service reports to the activity.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface m {
	/** The download state changed. */
	void a_(int state);

	/** Progress of the download. */
	void a(DownloadProgressInfo progress);

	/** The service's Messenger, once the client is connected. */
	void a(Messenger service);
}
