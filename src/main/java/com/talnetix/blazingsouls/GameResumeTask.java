/*
 * Starts the game's licence check setup by calling initLicenseCheck when run.
 */
package com.talnetix.blazingsouls;

final class GameResumeTask implements Runnable {
	final BlazingSouls game;

	GameResumeTask(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void run() {
		this.game.initLicenseCheck();
	}
}
