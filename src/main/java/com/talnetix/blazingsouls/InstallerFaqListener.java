package com.talnetix.blazingsouls;

import android.content.DialogInterface;

import com.talnetix.NativeCalls;

final class InstallerFaqListener implements DialogInterface.OnClickListener	{

	InstallerFaqListener(BlazingSouls instance){
		activity = instance;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The installer's FAQ reply passes 2 to the native side, while its install button passes 1.
		NativeCalls.InstallerReply(2);			
	}
	
	final BlazingSouls activity;
}
