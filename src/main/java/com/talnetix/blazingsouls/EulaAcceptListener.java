/*
 * Handles the accept button of the licence dialog. It stores the accepted flag in the given
 * preferences, then tells the activity if it implements EulaCallback.
 */
package com.talnetix.blazingsouls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class EulaAcceptListener implements android.content.DialogInterface.OnClickListener {
	private final android.content.SharedPreferences preferences;
	private final Activity activity;

	EulaAcceptListener(SharedPreferences preferences, Activity activity) {
		this.preferences = preferences;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// commit writes synchronously, so the flag is saved before the callback runs. EulaDialog
		// reads this same key to skip the dialog later.
		this.preferences.edit().putBoolean("eula.accepted", true).commit();
		if(this.activity instanceof EulaCallback) {
			((EulaCallback)this.activity).onEulaAccepted();
		}

	}
}
