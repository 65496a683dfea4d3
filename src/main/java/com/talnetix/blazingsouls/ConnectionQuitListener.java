/*
 * Closes the BlazingSouls activity it was given by calling finish() on it whenever its dialog
 * button is clicked.
 */
package com.talnetix.blazingsouls;

import android.content.DialogInterface;

final class ConnectionQuitListener implements DialogInterface.OnClickListener {

	ConnectionQuitListener(BlazingSouls instance)	{
		activity = instance;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
	
	final BlazingSouls activity;

}
