/*
 * Ends the game by finishing the held BlazingSouls activity when any button of its dialog is
 * clicked.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

final class FaqQuitListener implements DialogInterface.OnClickListener {
	final BlazingSouls souls;

	FaqQuitListener(BlazingSouls m) {
		souls = m;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		souls.finish();

	}

}
