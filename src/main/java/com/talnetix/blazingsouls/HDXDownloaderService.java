/*
 * Extends DownloaderService with three fixed answers: h returns a constant string, i returns the
 * shared salt array itself rather than a copy, and j returns HDXAlarmReceiver's class name.
 */
package com.talnetix.blazingsouls;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class HDXDownloaderService extends DownloaderService {

	// Placeholder salt; replace with the application's own values
	private static final byte[] salt = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
	};
	
	@Override
	public final String h() {
		return "YOUR_BASE64_PUBLIC_KEY";
	}

	@Override
	public final byte[] i() {
		return salt;
	}

	@Override
	public final String j() {
		return HDXAlarmReceiver.class.getName();
	}
}
