/*
 * Starts playback as soon as the player reports it is prepared, so an asynchronous prepare leads
 * straight into play.
 */
package com.talnetix.blazingsouls;

import android.media.MediaPlayer;

final class MoviePreparedListener implements android.media.MediaPlayer.OnPreparedListener {
	final BlazingSouls game;

	MoviePreparedListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void onPrepared(MediaPlayer player) {
		player.start();
	}
}
