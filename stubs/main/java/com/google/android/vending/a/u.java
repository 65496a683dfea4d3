/*
 * Stand-in for the licensing library's validation exception (called members only): thrown by an
 * obfuscator when a stored value can't be read back.
 */
package com.google.android.vending.a;

public class u extends Exception {
	public u(String message) {
		super(message);
	}
}
