/*
 * Sleeps one second, then calls applyExpansionFiles on the game. A failed or interrupted sleep is
 * ignored, and the call still runs.
 */
package com.talnetix.blazingsouls;

final class DelayedStartTask implements Runnable {
	final BlazingSouls game;

	DelayedStartTask(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
			;
		}

		this.game.applyExpansionFiles();
	}
}
