/*
 * Posted to the UI thread by GameRenderer for render result bit 1024; asks the activity to stop
 * the video.
 */
package com.talnetix.blazingsouls;

final class StopVideoRunnable implements Runnable {
	final GameRenderer renderer;

	StopVideoRunnable(GameRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public final void run() {
		renderer.souls.stopVideo();
	}
}
