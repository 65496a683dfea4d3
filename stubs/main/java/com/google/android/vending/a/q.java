/*
 * Stand-in for the licensing library's obfuscator interface (called members only), written for
 * this project because no registry serves that library under these names.
 */
package com.google.android.vending.a;

public interface q {
	/** Obfuscates original, bound to key. */
	String a(String original, String key);

	/** Reverses a; throws u when obfuscated can't be read back. */
	String b(String obfuscated, String key) throws u;
}
