/*
 * Pressing its dialog button sends InstallerReply(1) to the native side; unlike the quit
 * listeners, it does not finish the activity.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

import com.talnetix.NativeCalls;

final class SdcardOkListener implements android.content.DialogInterface.OnClickListener {
	final BlazingSouls game;

	SdcardOkListener(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NativeCalls.InstallerReply(1);
	}
}
