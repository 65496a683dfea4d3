/*
 * Runs on the UI thread. It reaches the game through the listener, stops the video, then tells
 * native code the movie finished.
 */
package com.talnetix.blazingsouls;

import com.talnetix.NativeCalls;

final class MovieCompletionTask implements Runnable {
	final MovieCompletionListener listener;

	MovieCompletionTask(MovieCompletionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		this.listener.game.stopVideo();
		NativeCalls.nativeMovieHasCompleted();
	}
}
