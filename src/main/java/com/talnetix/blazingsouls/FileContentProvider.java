/*
 * Serves numbered byte ranges of one expansion file as read-only assets. On first use,
 * ensureInitialized has native code fill the lengths and offsets tables and return a base data
 * offset, then builds the file's path under the OBB directory. applyBatch, openAssetFile, openFile
 * and query wait on that setup and return null when it fails; delete, getType, insert, onCreate
 * and update do not. openAssetFile turns the URI path into a table index and returns a descriptor
 * over that entry's slice of the file, and openFile unwraps the same descriptor.
 */
package com.talnetix.blazingsouls;

import android.content.ContentProvider;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.talnetix.NativeCalls;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class FileContentProvider extends ContentProvider {
	/**
	 * Becomes true only after native code reports a positive data offset and the expansion file
	 * exists; until then each call retries the whole setup.
	 */
	private boolean ready = false;
	private File expansionFile;
	private int[] lengths = new int[2048];
	private int[] offsets = new int[2048];
	private int dataOffset = 0;
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList operations) throws OperationApplicationException {
		if (!ensureInitialized())
			return null;
		
		return super.applyBatch(operations);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/asset";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
		AssetFileDescriptor fd = null;
		
		if (!ensureInitialized())
			return fd;

		String encodedPath = uri.getEncodedPath();
		if (encodedPath.startsWith("/"))
			encodedPath = encodedPath.substring(1);
		// A path of "/5" becomes "5" and table entry 53, so usable indices run from 0 to 1999 in
		// the 2048-entry tables; a non-numeric path makes parseInt throw, and only
		// FileNotFoundException is caught below.
		int fileIndex = Integer.parseInt(encodedPath);

		try {
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(expansionFile,ParcelFileDescriptor.MODE_READ_ONLY);
			// The asset table entries start at index 48
			fd = new AssetFileDescriptor(pfd, offsets[fileIndex + 48] + dataOffset, lengths[fileIndex + 48]);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return fd;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		if (!ensureInitialized()) 
			return null;

		AssetFileDescriptor fd = openAssetFile(uri, mode);
		return (fd != null) ? fd.getParcelFileDescriptor() : null;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// An empty cursor with the caller's columns; no rows are ever added.
		return ensureInitialized() ? new MatrixCursor(projection, 2048) : null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	// Loads the asset table from native code and locates the expansion file in the OBB directory
	private boolean ensureInitialized() {
		if (!ready) {
			dataOffset = NativeCalls.nativeGetDatabaseTable(lengths, offsets);
			if (dataOffset <= 0)
				return ready;
			
			try {
				String packageName = BlazingSouls.appPackageName;
				File rootExpPath = Environment.getExternalStorageDirectory();
				String fullPath = rootExpPath.getPath() + "/Android/obb/";
				File expPath = new File(fullPath, packageName);
				expansionFile = new File(expPath.getPath(), BlazingSouls.obbFileName);
				ready = expansionFile.exists();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ready;
	}
}
