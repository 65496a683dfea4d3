/*
 * A retry press sends reply code 1 to the native side, the same code that the OK and other retry
 * listeners send.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

import com.talnetix.NativeCalls;

final class GoogleErrorRetryListener implements android.content.DialogInterface.OnClickListener {
	final BlazingSouls game;

	GoogleErrorRetryListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NativeCalls.InstallerReply(1);
	}
}
