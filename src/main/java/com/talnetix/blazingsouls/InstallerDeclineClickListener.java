package com.talnetix.blazingsouls;

import android.content.DialogInterface;

import com.talnetix.NativeCalls;

final class InstallerDeclineClickListener implements DialogInterface.OnClickListener	{

	InstallerDeclineClickListener(BlazingSouls instance){
		activity = instance;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The decline reply passes 2 to the native side, while the accept listener passes 1.
		NativeCalls.InstallerReply(2);			
	}
	
	final BlazingSouls activity;
}
