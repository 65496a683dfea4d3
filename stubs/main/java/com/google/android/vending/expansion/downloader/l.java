/*
 * Stand-in for the downloader library's file helpers (called members only): the expansion file's
 * name and path, and whether it is on disk with the expected size.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class l {
	/** The main expansion file's name for this app and version: main.<version>.<package>.obb. */
	public static String a(Context c) {
		int version = 0;
		try {
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "main." + version + "." + c.getPackageName() + ".obb";
	}

	/** Full path of the named file: <external storage>/Android/obb/<package>/<name>. */
	public static String a(Context c, String name) {
		File root = Environment.getExternalStorageDirectory();
		return root.getPath() + "/Android/obb/" + c.getPackageName() + File.separator + name;
	}

	/** Whether the named file exists with exactly that size; one of another size is deleted on request. */
	public static boolean a(Context c, String name, long size, boolean delete) {
		File file = new File(a(c, name));
		if (!file.exists()) {
			return false;
		}
		if (file.length() == size) {
			return true;
		}
		if (delete) {
			file.delete();
		}
		return false;
	}
}
