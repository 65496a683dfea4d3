/*
 * Stand-in for the downloader library's service interface (called members only).
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface n {
	/** Registers the client's Messenger; the service answers with its state. */
	void a(Messenger client);
}
