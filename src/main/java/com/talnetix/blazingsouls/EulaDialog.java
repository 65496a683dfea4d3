/*
 * Shows the licence dialog until it is accepted. showEula reads a flag from the activity's private
 * preferences and, if it is unset, builds a cancelable dialog whose text comes from the EULA asset
 * and whose accept, refuse and cancel actions go to the listener classes. It returns 0 when the
 * dialog was shown and 1 when the licence was already accepted.
 */
package com.talnetix.blazingsouls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public final class EulaDialog {
	static int showEula(Activity activity) {
		SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
		if(!preferences.getBoolean("eula.accepted", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new EulaAcceptListener(preferences, activity));
			builder.setNegativeButton(R.string.eula_refuse, new EulaRefuseListener(activity));
			builder.setOnCancelListener(new EulaCancelListener(activity));
			builder.setMessage(readEulaText(activity));
			builder.create().show();
			return 0;
		} else {
			return 1;
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				;
			}
		}

	}

	/**
	 * Reads the asset line by line, adding a newline after each line. Any read error gives an
	 * empty string, and the reader is closed either way.
	 */
	private static CharSequence readEulaText(Activity activity) {
		BufferedReader reader = null;

		CharSequence text;
		try {
			reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA")));
			StringBuilder builder = new StringBuilder();

			// text is set to the builder on each pass, so it holds the collected text when the
			// loop breaks at end of input.
			for(text = builder; true; text = builder) {
				String line = reader.readLine();
				if(line == null) {
					break;
				}

				builder.append(line).append('\n');
			}
		} catch (IOException e) {
			text = "";
		} finally {
			closeQuietly(reader);
		}

		return text;
	}
}
