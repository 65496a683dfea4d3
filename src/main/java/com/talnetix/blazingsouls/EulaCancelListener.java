/*
 * Closes the activity when the licence dialog is cancelled, for example with the back button, so
 * dismissing ends the same way as refusing.
 */
package com.talnetix.blazingsouls;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaCancelListener implements android.content.DialogInterface.OnCancelListener {
	private final Activity activity;

	EulaCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.finish();
	}
}
