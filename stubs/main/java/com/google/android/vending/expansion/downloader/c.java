/*
 * Stand-in for the downloader library's client stub factory (called members only). The stub's
 * Messenger hands the states and progress that arrive to the client; connecting binds to the
 * service class and hands the service's Messenger to the client; disconnecting unbinds.
 */
package com.google.android.vending.expansion.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class c {
	/** Message kinds: the service registers a client, reports a state or reports progress. */
	public static final int MSG_REGISTER = 1;
	public static final int MSG_STATE = 10;
	public static final int MSG_PROGRESS = 11;

	public static o a(final m client, final Class<?> service) {
		return new o() {
			private boolean bound = false;

			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_STATE) {
						client.a_(msg.arg1);
					} else if (msg.what == MSG_PROGRESS) {
						client.a((DownloadProgressInfo) msg.obj);
					}
				}
			});

			private final ServiceConnection connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					client.a(new Messenger(binder));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			@Override
			public Messenger a() {
				return messenger;
			}

			@Override
			public void a(Context c) {
				if (!bound) {
					bound = c.bindService(new Intent(c, service), connection, Context.BIND_AUTO_CREATE);
				}
			}

			@Override
			public void b(Context c) {
				if (bound) {
					c.unbindService(connection);
					bound = false;
				}
			}
		};
	}
}
