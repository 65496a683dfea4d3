/*
 * Stand-in for the downloader library's service proxy factory (called members only): the proxy
 * sends the client's Messenger to the service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class h {
	public static n a(final Messenger service) {
		return new n() {
			@Override
			public void a(Messenger client) {
				Message msg = Message.obtain(null, c.MSG_REGISTER);
				msg.replyTo = client;
				try {
					service.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
