/*
 * Asks native code which dialog number to show, then passes that number to the game's showDialog.
 */
package com.talnetix.blazingsouls;

import com.talnetix.NativeCalls;

final class ShowDialogTask implements Runnable {
	final GameRenderer core;

	ShowDialogTask(GameRenderer renderer) {
		this.core = renderer;
	}

	@Override
	public final void run() {
		int dialog = NativeCalls.GetNumeroDialog();
		this.core.souls.showDialog(dialog);
	}
}
