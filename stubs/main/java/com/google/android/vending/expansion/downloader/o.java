/*
 * Stand-in for the downloader library's client stub interface (called members only).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface o {
	/** The Messenger through which the service reaches the client. */
	Messenger a();

	/** Binds to the service. */
	void a(Context c);

	/** Unbinds from the service. */
	void b(Context c);
}
