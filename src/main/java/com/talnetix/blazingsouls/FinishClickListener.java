package com.talnetix.blazingsouls;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
	final BlazingSouls souls;

	FinishClickListener(BlazingSouls m) {
		souls = m;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		souls.finish();

	}

}
