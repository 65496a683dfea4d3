/*
 * Implements q's a and b through native code; the key argument is never read.
 */
package com.talnetix.blazingsouls;

import com.google.android.vending.a.q;
import com.google.android.vending.a.u;
import com.talnetix.NativeCalls;

public final class StringObfuscator implements q  {

	@Override
	public final String a(String original, String key) {
		// Pad the input to at least 32 characters
		int size = original.length();
		String input = original; 
		
		// For a 20-character input, i runs from 20 to 31 and i & 15 picks filler characters 4 to
		// 15, giving 32; inputs of 32 or more characters are not padded.
		for (int i = size; i < 32; i++)
			input = input + "BlazingsSoulsZ2Obfuscator".charAt(i & 15);

		int siz = input.length();
		// 32 characters give an 80-byte output; nativeA gets the unpadded length.
		byte[] output = new byte[(siz * 2) + 8 + 8];
		NativeCalls.nativeA(input.getBytes(), output, size);
		return new String(output);
	}

	@Override
	public final String b(String obfuscated, String key) throws u {
		// An 80-character string gives a 32-byte buffer; 17 or fewer characters give 0 and throw.
		int siz = obfuscated.length() - 8 - 8;
		siz /= 2; 
		if (siz <= 0)
			throw new u("illegal string size");
		byte[] input = obfuscated.getBytes();
		byte[] regular = new byte[siz];
		int len = NativeCalls.nativeB(input, regular);
		if (len == 0)
			throw new u("Checksum mismatch");
		
		byte[] regular2 = new byte[len];
		for (int i = 0; i < len; i++)
			regular2[i] = regular[i];
		return new String(regular2);
	}
}
