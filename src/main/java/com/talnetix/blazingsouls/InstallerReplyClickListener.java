package com.talnetix.blazingsouls;

import android.content.DialogInterface;

import com.talnetix.NativeCalls;

final class InstallerReplyClickListener implements DialogInterface.OnClickListener {
	final BlazingSouls souls;

	InstallerReplyClickListener(BlazingSouls m) {
		souls = m;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		NativeCalls.InstallerReply(1);

	}

}
