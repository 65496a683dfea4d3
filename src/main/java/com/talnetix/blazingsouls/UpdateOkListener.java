/*
 * A press on its dialog button passes reply code 1 to NativeCalls.InstallerReply; the button index
 * and the dialog are ignored.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

import com.talnetix.NativeCalls;

final class UpdateOkListener implements android.content.DialogInterface.OnClickListener {
	final BlazingSouls game;

	UpdateOkListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NativeCalls.InstallerReply(1);
	}
}
