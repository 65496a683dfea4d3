/*
 * Finishes the activity handed to its constructor when its dialog button is clicked, whichever
 * button that is.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

final class PackageQuitListener implements DialogInterface.OnClickListener {

	PackageQuitListener(BlazingSouls instance)	{
		activity = instance;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
	
	final BlazingSouls activity;

}
