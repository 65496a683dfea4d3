/*
 * A press on its dialog button finishes the BlazingSouls activity and, unlike the OK listeners,
 * sends no reply natively.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

final class InstallerQuitListener implements android.content.DialogInterface.OnClickListener {
	final BlazingSouls game;

	InstallerQuitListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.game.finish();
	}
}
