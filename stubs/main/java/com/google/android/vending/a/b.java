/*
 * Stand-in for the licensing library's expansion-file policy (called members only). It keeps the
 * expansion entries (URL, file name, size, by index) that a licensed answer names, and stores the
 * last answer through the obfuscator it was built with, reading it back when built; a value that
 * doesn't unobfuscate counts as no stored answer.
 */
package com.google.android.vending.a;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class b {
	/** Answer codes: licensed, and no answer yet. */
	public static final int LICENSED = 256;
	public static final int RETRY = 291;

	private static final String PREFS = "com.google.android.vending.a.b";
	private static final String KEY_RESPONSE = "lastResponse";

	private final SharedPreferences preferences;
	private final q obfuscator;
	private int lastResponse = RETRY;
	private final ArrayList<String> urls = new ArrayList<String>();
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Long> sizes = new ArrayList<Long>();

	public b(Context context, q obfuscator) {
		this.obfuscator = obfuscator;
		this.preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String stored = preferences.getString(KEY_RESPONSE, null);
		if (stored != null) {
			try {
				lastResponse = Integer.parseInt(obfuscator.b(stored, KEY_RESPONSE));
			} catch (u e) {
				lastResponse = RETRY;
			} catch (NumberFormatException e) {
				lastResponse = RETRY;
			}
		}
	}

	/**
	 * Takes a licence answer. A licensed answer's extras are a query string naming the entries,
	 * FILE_URLn, FILE_NAMEn and FILE_SIZEn, where n = 1 is entry 0.
	 */
	public void a(int response, String extras) {
		urls.clear();
		names.clear();
		sizes.clear();
		if (response == LICENSED && extras != null) {
			for (String pair : extras.split("&")) {
				int eq = pair.indexOf('=');
				if (eq < 0) {
					continue;
				}
				String key = pair.substring(0, eq);
				String value = decode(pair.substring(eq + 1));
				if (key.startsWith("FILE_URL")) {
					set(urls, index(key, "FILE_URL"), value);
				} else if (key.startsWith("FILE_NAME")) {
					set(names, index(key, "FILE_NAME"), value);
				} else if (key.startsWith("FILE_SIZE")) {
					set(sizes, index(key, "FILE_SIZE"), Long.valueOf(value));
				}
			}
		}
		lastResponse = response;
		preferences.edit().putString(KEY_RESPONSE, obfuscator.a(Integer.toString(response), KEY_RESPONSE)).commit();
	}

	/** Number of expansion entries. */
	public int b() {
		return Math.max(urls.size(), Math.max(names.size(), sizes.size()));
	}

	/** URL of entry i, null when there is none. */
	public String a(int i) {
		return i < urls.size() ? urls.get(i) : null;
	}

	/** File name of entry i, null when there is none. */
	public String b(int i) {
		return i < names.size() ? names.get(i) : null;
	}

	/** Size of entry i, 0 when unknown. */
	public long c(int i) {
		return i < sizes.size() && sizes.get(i) != null ? sizes.get(i) : 0L;
	}

	private static int index(String key, String prefix) {
		return Integer.parseInt(key.substring(prefix.length())) - 1;
	}

	private static <T> void set(ArrayList<T> list, int i, T value) {
		while (list.size() <= i) {
			list.add(null);
		}
		list.set(i, value);
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
