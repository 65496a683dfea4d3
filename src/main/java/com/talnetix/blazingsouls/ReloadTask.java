/*
 * Runs the game's licence check setup through the renderer's souls reference.
 */
package com.talnetix.blazingsouls;

final class ReloadTask implements Runnable {
	final GameRenderer core;

	ReloadTask(GameRenderer renderer) {
		this.core = renderer;
	}

	@Override
	public final void run() {
		this.core.souls.initLicenseCheck();
	}
}
