/*
 * A non-reentrant lock. acquire waits on this object's monitor while the flag is set, and release
 * clears it and wakes one waiter, which is enough because only one thread can take the lock.
 */
package com.talnetix.blazingsouls;

final class Mutex {
	final GameRenderer core;
	private boolean locked;

	Mutex(GameRenderer renderer) {
		this.core = renderer;
		this.locked = false;
	}

	public final synchronized void acquire() throws InterruptedException {
		while (this.locked) {
			this.wait();
		}

		this.locked = true;
	}

	public final synchronized void release() {
		this.locked = false;
		this.notify();
	}
}
