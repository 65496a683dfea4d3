/*
 * Implemented by an activity that wants to learn when the licence is accepted.
 */
package com.talnetix.blazingsouls;

interface EulaCallback {
	void onEulaAccepted();
}
