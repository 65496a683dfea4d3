/*
 * On a playback error, stops the video and reports completion to native code just as a finished
 * movie would. Returning true marks the error as handled, so MediaPlayer does not then call the
 * completion listener.
 */
package com.talnetix.blazingsouls;

import android.media.MediaPlayer;

import com.talnetix.NativeCalls;

final class MovieErrorListener implements android.media.MediaPlayer.OnErrorListener {
	final BlazingSouls game;

	MovieErrorListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final boolean onError(MediaPlayer player, int what, int extra) {
		this.game.stopVideo();
		NativeCalls.nativeMovieHasCompleted();
		return true;
	}
}
