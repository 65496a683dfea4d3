/*
 * Any press on its dialog button ends the BlazingSouls activity through finish(), and nothing is
 * sent natively.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

final class UpdateQuitListener implements android.content.DialogInterface.OnClickListener {
	final BlazingSouls game;

	UpdateQuitListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.game.finish();
	}
}
