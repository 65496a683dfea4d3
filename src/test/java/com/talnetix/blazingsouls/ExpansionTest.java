/*
 * Tests how BlazingSouls gets its expansion file and serves it. The cases are the Google
 * downloader service, a file of the expected size already on disk, the game's own resumable HTTP
 * download and FileContentProvider reading slices of the file. Each test starts the game through
 * GameTest and steers it with frame bits and ShadowNativeCalls settings. The download test runs a
 * local HttpServer whose handlers honour Range headers, which lets it check resuming, failure,
 * short bodies and a stop during a stalled read.
 */
package com.talnetix.blazingsouls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Message;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.c;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talnetix.ShadowNativeCalls;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

public class ExpansionTest extends GameTest {
	@Test
	public void downloaderStateAndProgressReachTheGame() throws Exception {
		start(true);
		ShadowApplication host = bindDownloader();

		// Because the binder was supplied first, bit 4096 starts HDXDownloaderService and leaves a
		// connected client.
		frame(4096);
		assertEquals(HDXDownloaderService.class.getName(), host.getNextStartedService().getComponent().getClassName());
		assertNotNull(game.downloaderClient);
		// The service answers the unlicensed failure, which a_ reports as 1.
		assertArrayEquals(new Object[] {1}, last("nativeSetNetworkTaskResult"));

		// A progress message built with 100 and 40 reaches native1977 as the long 40, but only
		// after the next frame.
		game.downloaderClient.a().send(Message.obtain(null, c.MSG_PROGRESS, new DownloadProgressInfo(100, 40)));
		frame(0);
		assertArrayEquals(new Object[] {40L}, last("native1977"));

		// The alarm receiver starts the downloader service again.
		new HDXAlarmReceiver().onReceive(game, new Intent());
		assertEquals(HDXDownloaderService.class.getName(), host.getNextStartedService().getComponent().getClassName());

		// onStop unbinds the one downloader connection.
		game.onStop();
		assertEquals(1, host.getUnboundServiceConnections().size());
	}

	@Test
	public void expansionOnDiskAppliesFilesInsteadOfDownloading() throws Exception {
		start(true);
		expansion(1171996672L);
		// With a file of this size already at the OBB path, no service is started and the task
		// reports 0.
		frame(4096);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertArrayEquals(new Object[] {0}, last("nativeSetNetworkTaskResult"));
	}

	@Test
	public void ownDownloadResumesAndRenamesOrFailsCleanly() throws Exception {
		byte[] data = new byte[300000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		String[] range = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		HttpHandler serve = exchange -> {
			range[0] = exchange.getRequestHeaders().getFirst("Range");
			// Takes the start offset from "bytes=N-" by stripping the non-digits, then replies 206
			// with the bytes from that offset up to end. When nothing is left it passes -1, which
			// HttpServer treats as no body.
			int from = Integer.parseInt(range[0].replaceAll("\\D", ""));
			// The short file's server ends every answer at byte 2000.
			int end = exchange.getRequestURI().getPath().equals("/short.obb") ? 2000 : data.length;
			exchange.sendResponseHeaders(206, end > from ? end - from : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data, from, Math.max(end - from, 0));
			}
		};
		server.createContext("/main.obb", serve);
		server.createContext("/short.obb", serve);
		CountDownLatch stall = new CountDownLatch(1);
		// Sends 1000 bytes and then blocks until the latch opens, which keeps the client's read
		// waiting on the socket.
		server.createContext("/stall.obb", exchange -> {
			exchange.sendResponseHeaders(206, data.length);
			exchange.getResponseBody().write(data, 0, 1000);
			exchange.getResponseBody().flush();
			try {
				stall.await();
			} catch (InterruptedException e) {
			}
		});
		server.start();
		try {
			start(true);
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			File obb = new File(game.getObbPath());
			File tmp = new File(obb.getPath() + ".tmp");
			tmp.getParentFile().mkdirs();
			// A 1000-byte .tmp file beside the OBB path makes the download resume, so the first
			// request must carry "bytes=1000-".
			Files.write(tmp.toPath(), Arrays.copyOf(data, 1000));
			// The URL and size go in as license extras, and bit 32 in the next frame starts the
			// download.
			licensed("FILE_URL1=" + url + "/main.obb&FILE_SIZE1=" + data.length);

			frame(32);
			await(() -> !calls("nativeSetNetworkTaskResult").isEmpty() && !renderer.downloadRunning);
			assertEquals("bytes=1000-", range[0]);
			// On success the .tmp file is renamed to the OBB path, the progress reports the full
			// 300000 bytes and the task reports 0.
			assertArrayEquals(data, Files.readAllBytes(obb.toPath()));
			assertFalse(tmp.exists());
			assertArrayEquals(new Object[] {(long) data.length}, last("native1977"));
			assertArrayEquals(new Object[] {0}, last("nativeSetNetworkTaskResult"));

			// A URL that fails reports 1 and renames nothing.
			obb.delete();
			ShadowNativeCalls.reset();
			Files.write(tmp.toPath(), Arrays.copyOf(data, 1000));
			licensed("FILE_URL1=" + url + "/missing&FILE_SIZE1=" + data.length);
			frame(32);
			await(() -> !calls("nativeSetNetworkTaskResult").isEmpty() && !renderer.downloadRunning);
			assertArrayEquals(new Object[] {1}, last("nativeSetNetworkTaskResult"));
			assertFalse(obb.exists());
			assertEquals(1000, tmp.length());

			// A server that ends the body short: the task reconnects from what is on disk, then
			// gives up, reports 1 and keeps the partial file.
			ShadowNativeCalls.reset();
			licensed("FILE_URL1=" + url + "/short.obb&FILE_SIZE1=" + data.length);
			frame(32);
			await(() -> !calls("nativeSetNetworkTaskResult").isEmpty() && !renderer.downloadRunning);
			// The .tmp file held 1000 bytes and the first answer stops at 2000, so the reconnect
			// asks for "bytes=2000-". That answer has no body, so the task gives up with 2000
			// bytes kept.
			assertEquals("bytes=2000-", range[0]);
			assertArrayEquals(new Object[] {1}, last("nativeSetNetworkTaskResult"));
			assertFalse(obb.exists());
			assertEquals(2000, tmp.length());

			// A stop while the read waits on a stalled server ends the task before the stop returns.
			ShadowNativeCalls.reset();
			licensed("FILE_URL1=" + url + "/stall.obb&FILE_SIZE1=" + data.length);
			frame(32);
			// Waiting for the first progress report makes sure the read is under way before bit 16
			// asks the task to stop.
			await(() -> !calls("native1977").isEmpty());
			Thread.sleep(300);
			frame(16);
			assertFalse(renderer.downloadRunning);
			assertArrayEquals(new Object[] {1}, last("nativeSetNetworkTaskResult"));
		} finally {
			// Opens the latch so the stalled handler thread can return, before the server is
			// stopped.
			stall.countDown();
			server.stop(0);
		}
	}

	@Test
	public void contentProviderServesSlicesByIndex() throws Exception {
		start(true);
		FileContentProvider provider = Robolectric.setupContentProvider(FileContentProvider.class);
		Uri uri = Uri.parse("content://com.talnetix.blazingsouls.FileContentProvider/5");
		// With no asset tables set and no file, the provider returns null.
		assertNull(provider.openAssetFile(uri, "r"));

		ShadowNativeCalls.assetLengths = new int[2048];
		ShadowNativeCalls.assetOffsets = new int[2048];
		// In this test, URI index 5 reads table entry 53: 10 bytes at offset 5 within data that
		// starts at 100.
		ShadowNativeCalls.assetLengths[53] = 10;
		ShadowNativeCalls.assetOffsets[53] = 5;
		ShadowNativeCalls.dataOffset = 100;
		// The tables alone are not enough; with no expansion file the provider still returns null.
		assertNull(provider.openAssetFile(uri, "r"));

		byte[] data = new byte[256];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		File obb = new File(game.getObbPath());
		Files.write(obb.toPath(), data);
		AssetFileDescriptor slice = provider.openAssetFile(uri, "r");
		// The slice starts at dataOffset plus the entry offset, 100 + 5 = 105, and is 10 long, so
		// it reads bytes 105 to 114 of the file.
		assertEquals(105, slice.getStartOffset());
		assertEquals(10, slice.getLength());
		byte[] read = new byte[10];
		try (InputStream in = slice.createInputStream()) {
			assertEquals(10, in.read(read));
		}
		assertArrayEquals(Arrays.copyOfRange(data, 105, 115), read);
	}
}
