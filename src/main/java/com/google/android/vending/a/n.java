/*
 * Declares three overloaded callbacks, taking an int, two strings, or nothing.
 */
package com.google.android.vending.a;

public interface n {
	void a(int result);
	void a(String url, String quantidade);
	void a();
}
