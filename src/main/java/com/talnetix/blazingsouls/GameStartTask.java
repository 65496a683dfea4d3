/*
 * Calls native1987 and clears the game session. If a licence checker exists, it then calls a() on
 * it and refreshes the session.
 */
package com.talnetix.blazingsouls;

import com.talnetix.NativeCalls;

final class GameStartTask implements Runnable {
	final BlazingSouls game;

	GameStartTask(BlazingSouls game) {
		this.game = game;
	}

	@Override
	public final void run() {
		NativeCalls.native1987();
		BlazingSouls.clearSession(this.game);
		if(this.game.licenseChecker != null) {
			this.game.licenseChecker.a();
			BlazingSouls.refreshSession(this.game);
		}

	}
}
