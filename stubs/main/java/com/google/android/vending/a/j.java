/*
 * Stand-in for the licensing library's licence checker (called members only). The licence server
 * can't be reached from here, so every check is refused: the policy is told of the refusal and the
 * callback gets it. Nothing in this class lets a check pass.
 */
package com.google.android.vending.a;

import android.content.Context;

public class j {
	/** The refusal that every check answers. */
	public static final int NOT_LICENSED = 561;

	private b policy;

	/** No server can verify an answer here, so the key is not used. */
	public j(Context context, b policy, String publicKey) {
		this.policy = policy;
	}

	/** Checks the licence: the policy stores the refused answer and the callback is refused. */
	public synchronized void a(n callback) {
		if (policy != null) {
			policy.a(NOT_LICENSED, null);
		}
		callback.a(NOT_LICENSED);
	}

	/** Releases the checker; a released checker checks no more. */
	public synchronized void a() {
		policy = null;
	}
}
