/*
 * Quits the game: a click on its dialog button calls finish() on the BlazingSouls activity passed
 * at construction.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

final class GoogleErrorQuitListener implements android.content.DialogInterface.OnClickListener {
	final BlazingSouls game;

	GoogleErrorQuitListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.game.finish();
	}
}
