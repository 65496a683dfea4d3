/*
 * Declares static native methods for startup, rendering, network buffers, input, audio, video and
 * saved data. None has a Java body, so calling one throws UnsatisfiedLinkError unless a native
 * library exporting the matching symbols has been loaded first. Java arrays are passed to native
 * code by reference, so native code can both read them and write results back for the caller.
 */
package com.talnetix;

public class NativeCalls {
	// Natives
	public static native int nativePreBoot();
	/**
	 * The parameter list is part of the JNI signature, so adding, removing or reordering arguments
	 * breaks the binding to the native implementation. Flags such as rooted, tablet and
	 * eulaAccepted are passed as ints, not booleans.
	 */
	public static native int nativeInit1(String storagePath, String packageName, int step, String obbFileName, String deviceId, int externalStorageAvailable, byte[] installScript, String sourceDir, String libraryPath, int eulaAccepted, int sdkVersion, byte[] d2,  byte[] d3, int uid, String brand, String manufacturer, String model, String product, int rooted, int tablet);
	public static native int nativeInit2();
	public static native void nativeF(byte[] data, int index);
	public static native int nativeRender(float scale, float asp, float w, int pendingFlag, int extraArg, boolean lagging, boolean slowFrame, int frameTime); 
	public static native int nativeProcessNetwork();
	/**
	 * Each buffer comes with its own length argument, and the caller must keep that length within
	 * the array's size, because raw native access gets no Java bounds checks.
	 */
	public static native int nativeProcessConnection(byte [] received, byte [] response, int receivedLength, int responseSize);
	public static native int nativeProcessNeedWrite();
	public static native void nativeProcessConnectionDownload(byte [] Buffer, int writeLen);
	public static native void nativeClose();
	public static native void nativeInitConnection();
	public static native void nativeResize(int nW, int nH);
	public static native void touch(int x, int y, int action);
	public static native void nativeAcceptEula();
	public static native void nativeSetOriginalSizeScreen(int width, int height);
	public static native int nativeB(byte[] aData, byte[] errorMsg);
	public static native void nativeA(byte[] aData, byte[] sURL, int port);
	public static native int nativeSetQuit();
	public static native int nativeErrorConnection();
	public static native int MusicFillBuffer(byte[] buff);
	public static native void CriRun();
	public static native void InstallerReply(int t);
	public static native void nativeGetIpAdress(byte[] host);
	public static native void nativeMovieHasCompleted();
	public static native int nativeGetVideoPath(byte[] path);
	public static native int GetUrlId();
	public static native void nativeGetIpAdressDownload(byte[] buffer);
	public static native void native1966();
	public static native void deleteGameData();
	public static native void saveGameData();
	/**
	 * Passing int arrays lets native code fill in values that the caller reads after return, in
	 * addition to the int result.
	 */
	public static native int nativeGetDatabaseTable(int[] lengths, int[] offsets);
	public static native void native1977(long size);
	public static native void native1977b(String fileName);
	public static native void native1977c();
	public static native int GetNumeroDialog();
	public static native void nativeSetNetworkTaskResult(int t);
	public static native void nativeRuaKillerApp(String www, String sss);	
	public static native void nativeFreeConnection();
	public static native void SetMultiTouch();
	public static native int InLoadingNow();
	public static native void native1987();
	public static native void nativeKeys(int key, int state);
}
