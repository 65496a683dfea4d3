/*
 * Closes the activity when the refuse button is pressed. The accepted flag stays unset, so the
 * dialog shows again on the next check.
 */
package com.talnetix.blazingsouls;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaRefuseListener implements android.content.DialogInterface.OnClickListener {
	private final Activity activity;

	EulaRefuseListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.finish();
	}
}
