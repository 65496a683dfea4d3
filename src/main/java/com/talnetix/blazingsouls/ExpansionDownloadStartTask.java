/*
 * Stores the result of the downloader call in the game's downloaderClient field, then calls the
 * game's onStart.
 */
package com.talnetix.blazingsouls;

final class ExpansionDownloadStartTask implements Runnable {
	final BlazingSouls game;

	ExpansionDownloadStartTask(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void run() {
		this.game.downloaderClient = com.google.android.vending.expansion.downloader.c.a(this.game, HDXDownloaderService.class);
		this.game.onStart();
	}
}
