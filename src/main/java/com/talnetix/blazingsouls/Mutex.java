package com.talnetix.blazingsouls;

/**
 * Not reentrant: a thread that calls acquire twice waits on itself forever.
 */
final class Mutex {
	final GameRenderer core;
	private boolean m_bLock;

	Mutex(GameRenderer renderer) {
		this.core = renderer;
		this.m_bLock = false;
	}

	public final synchronized void acquire() throws InterruptedException {
		while (this.m_bLock) {
			this.wait();
		}

		this.m_bLock = true;
	}

	public final synchronized void release() {
		this.m_bLock = false;
		this.notify();
	}
}
