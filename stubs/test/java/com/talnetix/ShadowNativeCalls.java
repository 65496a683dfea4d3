/*
 * Stand-in for the native game engine (libBlazingSouls.so), which is not rebuilt here: a
 * Robolectric shadow of NativeCalls. It keeps no game logic. It records each call it gets (name
 * and arguments) and answers from the values that a run sets, with plain defaults that let the
 * game start. It decodes nothing: nativeF, nativeA and nativeB leave their buffers as they are and
 * nativeB reports nothing decoded.
 */
package com.talnetix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(NativeCalls.class)
public class ShadowNativeCalls {
	/** One call that the engine got. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				text.append(i == 0 ? "" : ", ")
						.append(arg instanceof byte[] ? "byte[" + ((byte[]) arg).length + "]"
								: arg instanceof int[] ? "int[" + ((int[]) arg).length + "]" : String.valueOf(arg));
			}
			return text.append(')').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<Call>();

	// Values a run sets. Render results are taken one a frame; an empty queue answers 0.
	public static final ArrayDeque<Integer> renderResults = new ArrayDeque<Integer>();
	public static int dialogNumber;
	public static int movieNumber;
	public static String moviePath;
	public static int[] assetLengths;
	public static int[] assetOffsets;
	public static int dataOffset;
	public static String host;
	public static int inputMode;
	public static int screenQuality;
	public static int urlId;
	public static int musicSamples;
	public static int drainFrames;
	public static int connectionError;
	/** nativeProcessNetwork ends the connection once this many bytes were taken and sent back. */
	public static int endAfterBytes;

	private static int pendingWrite;
	private static int bytesTaken;

	static {
		// Sets the defaults once at class load; Robolectric calls the @Resetter method again
		// between tests, so each test starts from the same values.
		reset();
	}

	@Resetter
	public static synchronized void reset() {
		calls.clear();
		renderResults.clear();
		dialogNumber = 0;
		movieNumber = 0;
		moviePath = "";
		assetLengths = new int[0];
		assetOffsets = new int[0];
		dataOffset = 0;
		host = "127.0.0.1";
		inputMode = 0;
		screenQuality = 1;
		urlId = 0;
		musicSamples = 0;
		drainFrames = 0;
		connectionError = 0;
		endAfterBytes = Integer.MAX_VALUE;
		pendingWrite = 0;
		bytesTaken = 0;
	}

	private static synchronized void record(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	/** Every call so far, in order. */
	public static synchronized List<Call> calls() {
		return new ArrayList<Call>(calls);
	}

	/** The calls of one name, in order. */
	public static synchronized List<Call> calls(String name) {
		List<Call> found = new ArrayList<Call>();
		for (Call call : calls) {
			if (call.name.equals(name)) {
				found.add(call);
			}
		}
		return found;
	}

	/** Arguments of the last call of that name, or null. */
	public static Object[] last(String name) {
		List<Call> found = calls(name);
		return found.isEmpty() ? null : found.get(found.size() - 1).args;
	}

	private static void writeString(byte[] buffer, String text) {
		byte[] bytes = text.getBytes();
		Arrays.fill(buffer, (byte) 0);
		System.arraycopy(bytes, 0, buffer, 0, Math.min(bytes.length, buffer.length - 1));
	}

	@Implementation
	protected static int nativePreBoot() {
		record("nativePreBoot");
		return screenQuality;
	}

	@Implementation
	protected static int nativeInit1(String storagePath, String packageName, int step, String obbFileName, String deviceId, int externalStorageAvailable, byte[] installScript, String sourceDir, String libraryPath, int eulaAccepted, int sdkVersion, byte[] d2, byte[] d3, int uid, String brand, String manufacturer, String model, String product, int rooted, int tablet) {
		record("nativeInit1", storagePath, packageName, step, obbFileName, deviceId, externalStorageAvailable, installScript, sourceDir, libraryPath, eulaAccepted, sdkVersion, d2, d3, uid, brand, manufacturer, model, product, rooted, tablet);
		return inputMode;
	}

	@Implementation
	protected static int nativeInit2() {
		record("nativeInit2");
		return 0;
	}

	@Implementation
	protected static void nativeF(byte[] data, int index) {
		record("nativeF", data, index);
	}

	@Implementation
	protected static synchronized int nativeRender(float scale, float asp, float w, int pendingFlag, int extraArg, boolean lagging, boolean slowFrame, int frameTime) {
		record("nativeRender", scale, asp, w, pendingFlag, extraArg, lagging, slowFrame, frameTime);
		Integer result = renderResults.poll();
		return result == null ? 0 : result;
	}

	/** Recorded only when it ends the connection: the relay asks every millisecond. */
	@Implementation
	protected static synchronized int nativeProcessNetwork() {
		// Answers 1 only when at least endAfterBytes bytes were taken and nativeProcessNeedWrite
		// has drained the queued echo; with the default Integer.MAX_VALUE it keeps answering 0.
		if (bytesTaken < endAfterBytes || pendingWrite != 0) {
			return 0;
		}
		record("nativeProcessNetwork");
		return 1;
	}

	/** Takes the bytes received and queues the same bytes to be sent back. */
	@Implementation
	protected static synchronized int nativeProcessConnection(byte[] received, byte[] response, int receivedLength, int responseSize) {
		// Takes no more than the free room in response: with responseSize 100, 30 bytes pending
		// and 90 received, 70 are taken and the remaining 20 move to the front of received.
		int taken = Math.min(receivedLength, responseSize - pendingWrite);
		if (taken > 0) {
			record("nativeProcessConnection", new String(received, 0, taken), receivedLength, responseSize);
			System.arraycopy(received, 0, response, pendingWrite, taken);
			System.arraycopy(received, taken, received, 0, receivedLength - taken);
			pendingWrite += taken;
			bytesTaken += taken;
		}
		return Math.max(taken, 0);
	}

	@Implementation
	protected static synchronized int nativeProcessNeedWrite() {
		int count = pendingWrite;
		if (count > 0) {
			record("nativeProcessNeedWrite", count);
		}
		// Resetting the count lets the next nativeProcessConnection write its echo from the start
		// of response again.
		pendingWrite = 0;
		return count;
	}

	@Implementation
	protected static void nativeProcessConnectionDownload(byte[] Buffer, int writeLen) {
		record("nativeProcessConnectionDownload", Buffer, writeLen);
	}

	@Implementation
	protected static void nativeClose() {
		record("nativeClose");
	}

	@Implementation
	protected static void nativeInitConnection() {
		record("nativeInitConnection");
	}

	@Implementation
	protected static void nativeResize(int nW, int nH) {
		record("nativeResize", nW, nH);
	}

	@Implementation
	protected static void touch(int x, int y, int action) {
		record("touch", x, y, action);
	}

	@Implementation
	protected static void nativeAcceptEula() {
		record("nativeAcceptEula");
	}

	@Implementation
	protected static void nativeSetOriginalSizeScreen(int width, int height) {
		record("nativeSetOriginalSizeScreen", width, height);
	}

	@Implementation
	protected static int nativeB(byte[] aData, byte[] errorMsg) {
		record("nativeB", aData, errorMsg);
		return 0;
	}

	@Implementation
	protected static void nativeA(byte[] aData, byte[] sURL, int port) {
		record("nativeA", aData, sURL, port);
	}

	@Implementation
	protected static synchronized int nativeSetQuit() {
		record("nativeSetQuit");
		// Counts drainFrames down on each call: with 2 it answers 0 twice and then 1.
		return drainFrames-- > 0 ? 0 : 1;
	}

	@Implementation
	protected static int nativeErrorConnection() {
		return connectionError;
	}

	/** Not recorded: the music thread calls it without pause. */
	@Implementation
	protected static int MusicFillBuffer(byte[] buff) {
		return musicSamples;
	}

	@Implementation
	protected static void CriRun() {
		record("CriRun");
	}

	@Implementation
	protected static void InstallerReply(int t) {
		record("InstallerReply", t);
	}

	@Implementation
	protected static void nativeGetIpAdress(byte[] buffer) {
		record("nativeGetIpAdress");
		writeString(buffer, host);
	}

	@Implementation
	protected static void nativeMovieHasCompleted() {
		record("nativeMovieHasCompleted");
	}

	@Implementation
	protected static int nativeGetVideoPath(byte[] path) {
		record("nativeGetVideoPath");
		writeString(path, moviePath);
		return movieNumber;
	}

	@Implementation
	protected static int GetUrlId() {
		record("GetUrlId");
		return urlId;
	}

	@Implementation
	protected static void nativeGetIpAdressDownload(byte[] buffer) {
		record("nativeGetIpAdressDownload");
		writeString(buffer, host);
	}

	@Implementation
	protected static void native1966() {
		record("native1966");
	}

	@Implementation
	protected static void deleteGameData() {
		record("deleteGameData");
	}

	@Implementation
	protected static void saveGameData() {
		record("saveGameData");
	}

	@Implementation
	protected static int nativeGetDatabaseTable(int[] lengths, int[] offsets) {
		record("nativeGetDatabaseTable");
		System.arraycopy(assetLengths, 0, lengths, 0, Math.min(assetLengths.length, lengths.length));
		System.arraycopy(assetOffsets, 0, offsets, 0, Math.min(assetOffsets.length, offsets.length));
		return dataOffset;
	}

	@Implementation
	protected static void native1977(long size) {
		record("native1977", size);
	}

	@Implementation
	protected static void native1977b(String fileName) {
		record("native1977b", fileName);
	}

	@Implementation
	protected static void native1977c() {
		record("native1977c");
	}

	@Implementation
	protected static int GetNumeroDialog() {
		record("GetNumeroDialog");
		return dialogNumber;
	}

	@Implementation
	protected static void nativeSetNetworkTaskResult(int t) {
		record("nativeSetNetworkTaskResult", t);
	}

	@Implementation
	protected static void nativeRuaKillerApp(String www, String sss) {
		record("nativeRuaKillerApp", www, sss);
	}

	@Implementation
	protected static void nativeFreeConnection() {
		record("nativeFreeConnection");
	}

	@Implementation
	protected static void SetMultiTouch() {
		record("SetMultiTouch");
	}

	/** Not recorded: the music thread calls it without pause. */
	@Implementation
	protected static int InLoadingNow() {
		return 0;
	}

	@Implementation
	protected static void native1987() {
		record("native1987");
	}

	@Implementation
	protected static void nativeKeys(int key, int state) {
		record("nativeKeys", key, state);
	}
}
