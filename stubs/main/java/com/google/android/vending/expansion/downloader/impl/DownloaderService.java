/*
 * Stand-in for the downloader library's download service (called members only). The download
 * server behind it is a licensed service that can't be had here, and the licence is always
 * refused, so the service fetches nothing and reports the unlicensed failure to each client.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.c;
import com.google.android.vending.expansion.downloader.l;

import java.io.File;

public abstract class DownloaderService extends Service {
	/** The state every client is told: the download failed as the licence is refused. */
	public static final int STATE_FAILED_UNLICENSED = 15;
	static final String EXTRA_PENDING_INTENT = "EPI";

	/** The public key of the licence that would name the files. */
	public abstract String h();

	/** The salt for the obfuscator of the licence's answer. */
	public abstract byte[] i();

	/** Class name of the alarm receiver that restarts the service. */
	public abstract String j();

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == c.MSG_REGISTER && msg.replyTo != null) {
				try {
					msg.replyTo.send(Message.obtain(null, c.MSG_STATE, STATE_FAILED_UNLICENSED, 0));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	/**
	 * Answers 0 when no download is needed (the expansion file is on disk); else starts the
	 * service and answers 2. Throws when the service class isn't declared.
	 */
	public static int a(Context context, PendingIntent pending, Class<?> service)
			throws PackageManager.NameNotFoundException {
		context.getPackageManager().getServiceInfo(new ComponentName(context, service), 0);
		if (new File(l.a(context, l.a(context))).exists()) {
			return 0;
		}
		context.startService(new Intent(context, service).putExtra(EXTRA_PENDING_INTENT, pending));
		return 2;
	}

	/** Starts the service again, from the alarm receiver. */
	public static int a(Context context, Intent intent, Class<?> service) {
		context.startService(new Intent(context, service));
		return 2;
	}
}
