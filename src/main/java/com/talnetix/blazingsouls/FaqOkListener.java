/*
 * Answers a dialog button by sending installer reply 1 to the native side, whatever button was
 * pressed.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

import com.talnetix.NativeCalls;

final class FaqOkListener implements DialogInterface.OnClickListener {
	final BlazingSouls souls;

	FaqOkListener(BlazingSouls game) {
		souls = game;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NativeCalls.InstallerReply(1);

	}

}
