/*
 * Asks the game's viewFlipper to lay itself out again when run.
 */
package com.talnetix.blazingsouls;

final class LayoutRequestTask implements Runnable {
	final BlazingSouls game;

	LayoutRequestTask(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void run() {
		this.game.viewFlipper.requestLayout();
	}
}
