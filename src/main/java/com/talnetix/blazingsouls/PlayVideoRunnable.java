/*
 * Posted to the UI thread by GameRenderer for render result bit 512; asks the activity to play the
 * video.
 */
package com.talnetix.blazingsouls;

final class PlayVideoRunnable implements Runnable {
	final GameRenderer renderer;

	PlayVideoRunnable(GameRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public final void run() {
		renderer.souls.playVideo();
	}
}
