/*
 * When playback completes, posts a MovieCompletionTask to the game's UI thread, so the video is
 * stopped there.
 */
package com.talnetix.blazingsouls;

import android.media.MediaPlayer;

final class MovieCompletionListener implements android.media.MediaPlayer.OnCompletionListener {
	final BlazingSouls game;

	MovieCompletionListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void onCompletion(MediaPlayer player) {
		this.game.runOnUiThread(new MovieCompletionTask(this));
	}
}
