package com.talnetix.blazingsouls;

import android.content.DialogInterface;

import com.talnetix.NativeCalls;

final class PackageOkListener implements DialogInterface.OnClickListener	{

	PackageOkListener(BlazingSouls instance){
		activity = instance;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The accept reply passes 1 to the native side, while the installer's FAQ listener passes 2.
		NativeCalls.InstallerReply(1);			
	}
	
	final BlazingSouls activity;
}
