/*
 * Stand-in for the downloader library's progress record (called members only): the numbers that
 * a progress message carries as its object.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	/** Bytes in all. */
	public long a;
	/** Bytes downloaded so far. */
	public long b;

	public DownloadProgressInfo(long total, long progress) {
		this.a = total;
		this.b = progress;
	}
}
