/*
 * Drives BlazingSouls under Robolectric through the GameTest harness. Each test starts the game,
 * feeds render results one frame at a time and then checks two things: the native calls that
 * ShadowNativeCalls records, and the Android effects that can be seen, such as started activities,
 * dialogs, the view flipper and the finishing state. The tests cover the frame loop's render bits,
 * the dialogs and their listeners, key and touch input, video playback, the music thread, the
 * socket relay and the engine callbacks. Static state in ShadowNativeCalls and GameRenderer is
 * shared across tests, which is why GameTest resets it before each test and drains the renderer
 * after each one.
 */
package com.talnetix.blazingsouls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;

import com.talnetix.ShadowNativeCalls;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class EngineTest extends GameTest {
	@Test
	public void frameLoopActsOnTheRenderBits() throws Exception {
		start(true);
		// The first two frames initialise the engine once and render twice, but exit and vsync
		// both stay off after them.
		frame(8 | 4);
		frame(2048);
		assertEquals(1, calls("nativeInit2").size());
		assertEquals(2, calls("nativeRender").size());
		assertFalse(game.allowExit);
		assertFalse((Boolean) field(renderer, "vsyncMode"));
		assertEquals(0, shadowOf(game.gameView).lastHapticFeedbackPerformed());
		// The same bits as the first frame now turn both exit and vsync on, so the effect of a
		// frame's bits depends on the frames that came before it.
		frame(8 | 4);
		assertTrue(game.allowExit);
		assertTrue((Boolean) field(renderer, "vsyncMode"));

		// Bit 16384 opens a page chosen by ShadowNativeCalls.urlId: with id 3 no activity is
		// started, and with id 1 the store page asserted below is started.
		ShadowNativeCalls.urlId = 3;
		frame(16384);
		assertNull(shadowOf(game).getNextStartedActivity());
		ShadowNativeCalls.urlId = 1;
		frame(16384);
		assertEquals("https://play.google.com/store/apps/details?id=com.talnetix.spectralsouls",
				shadowOf(game).getNextStartedActivity().getDataString());

		// The downloader must be bound and its client connected before bit 8192, so that the frame
		// has exactly one service connection to unbind.
		bindDownloader();
		game.downloaderClient = com.google.android.vending.expansion.downloader.c.a(game, HDXDownloaderService.class);
		game.onStart();
		frame(8192);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

		// The resize passes the surface size straight through, and it also reports the view's own
		// width and height as the original screen size.
		renderer.onSurfaceChanged(null, 800, 480);
		assertArrayEquals(new Object[] {800, 480}, last("nativeResize"));
		assertArrayEquals(new Object[] {game.gameView.getWidth(), game.gameView.getHeight()}, last("nativeSetOriginalSizeScreen"));

		// Pause drains the engine while the GL thread runs frames.
		ShadowNativeCalls.drainFrames = 2;
		// This runs on a real GL thread, so the pause must wait for frames drawn on that thread;
		// after the pause, stopped must be set and nativeSetQuit must have been called three
		// times.
		runGlThread();
		controller.pause();
		assertTrue(GameRenderer.stopped);
		assertEquals(3, calls("nativeSetQuit").size());
	}

	@Test
	public void dialogsShowAndEachButtonActs() throws Exception {
		start(true);
		ShadowActivity activity = shadowOf(game);
		// Dialog numbers 0 to 7 map in order onto these titles, and bit 64 in a frame shows the
		// dialog whose number ShadowNativeCalls gives.
		int[] titles = {R.string.installer_title, R.string.faq_title, R.string.google_title, R.string.badhard_title,
				R.string.sdcard_title, R.string.update_title, R.string.connection_title, R.string.package_title};
		for (int id = 0; id < titles.length; id++) {
			ShadowNativeCalls.dialogNumber = id;
			frame(64);
			AlertDialog shown = dialog();
			assertEquals(game.getString(titles[id]), ((ShadowAlertDialog) Shadow.extract(shown)).getTitle());
			// AlertDialog button constants run from -3 (neutral) through -2 (negative) to -1
			// (positive); a button whose text is empty is absent from that dialog and is skipped.
			for (int which = -3; which <= -1; which++) {
				Button button = shown.getButton(which);
				String text = button.getText().toString();
				if (text.isEmpty()) {
					continue;
				}
				// Both are reset before each click, so that the last InstallerReply and the
				// finishing state come only from this button.
				ShadowNativeCalls.reset();
				activity.resetIsFinishing();
				click(shown, which);
				Intent store = activity.getNextStartedActivity();
				// Buttons are told apart by their text. Quit must finish the activity, Buy must
				// start the store page, FAQ must reply 2 and any other button must reply 1; Quit
				// and Buy send no reply at all.
				assertEquals(text, text.equals("Quit"), game.isFinishing());
				assertEquals(text, text.equals("Buy") ? "https://play.google.com/store/apps/details?id=com.talnetix.blazingsouls" : null,
						store == null ? null : store.getDataString());
				Object[] reply = last("InstallerReply");
				assertArrayEquals(text, text.equals("Quit") || text.equals("Buy") ? null : new Object[] {text.equals("FAQ") ? 2 : 1}, reply);
			}
		}
		// Dialog number 8 shows no new dialog, so the latest dialog is still the one shown for
		// number 7.
		ShadowAlertDialog shown = Shadow.extract(dialog());
		ShadowNativeCalls.dialogNumber = 8;
		frame(64);
		assertSame(shown, Shadow.extract(dialog()));

		// The message of dialog 0 depends on the expansion file: the first installer body shows
		// while no file exists, and the second shows once a file of this size is at the OBB path.
		ShadowAlertDialog installer = Shadow.extract(game.onCreateDialog(0));
		assertEquals(game.getString(R.string.installer_body1), installer.getMessage());
		expansion(1171996672L);
		installer = Shadow.extract(game.onCreateDialog(0));
		assertEquals(game.getString(R.string.installer_body2), installer.getMessage());
	}

	@Test
	public void keysReachTheEngineAndBackFollowsTheRules() throws Exception {
		start(true);
		// Key A is sent to nativeKeys as (code, 1) on press and (code, 0) on release; SEARCH
		// returns true but is not forwarded, so there are two calls in all.
		game.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		game.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertEquals(2, calls("nativeKeys").size());
		assertArrayEquals(new Object[] {KeyEvent.KEYCODE_A, 1}, calls("nativeKeys").get(0).args);
		assertArrayEquals(new Object[] {KeyEvent.KEYCODE_A, 0}, calls("nativeKeys").get(1).args);

		// With allowExit false, a BACK press and release neither finish the activity nor reach
		// nativeKeys; instead a command reaches the engine through the next render.
		game.allowExit = false;
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back(KeyEvent.ACTION_DOWN, 0)));
		game.onKeyUp(KeyEvent.KEYCODE_BACK, back(KeyEvent.ACTION_UP, 0));
		assertFalse(game.isFinishing());
		assertEquals(2, calls("nativeKeys").size());
		frame(8);
		// Command 13 reaches the next render once.
		assertEquals(1, last("nativeRender")[3]);
		// The command is consumed by one render, so the next frame sees 0 in the same argument.
		frame(8);
		assertEquals(0, last("nativeRender")[3]);
		// A later BACK release, after those frames, is expected to finish the activity.
		game.onKeyUp(KeyEvent.KEYCODE_BACK, back(KeyEvent.ACTION_UP, 0));
		assertTrue(game.isFinishing());

		// In inputMode 1 a BACK press sends scan code 305 in place of the key code; in inputMode 2
		// a BACK release sends KEYCODE_BACK itself even though the scan code is 304.
		setField(game, "inputMode", 1);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, back(KeyEvent.ACTION_DOWN, 305));
		assertArrayEquals(new Object[] {305, 1}, last("nativeKeys"));
		setField(game, "inputMode", 2);
		game.onKeyUp(KeyEvent.KEYCODE_BACK, back(KeyEvent.ACTION_UP, 304));
		assertArrayEquals(new Object[] {KeyEvent.KEYCODE_BACK, 0}, last("nativeKeys"));
	}

	/**
	 * Builds a BACK KeyEvent with the given action and scan code, with zero down and event times,
	 * no repeat, no meta state and device 0.
	 */
	private static KeyEvent back(int action, int scanCode) {
		return new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BACK, 0, 0, 0, scanCode);
	}

	@Test
	public void touchSendsPointers() {
		start(true);
		// A single pointer is sent as touch(x, y, action), where the test expects down as 0, move
		// as 2 and up as 1.
		game.gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		game.gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
		game.gameView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
		List<ShadowNativeCalls.Call> touches = calls("touch");
		assertArrayEquals(new Object[] {10, 20, 0}, touches.get(0).args);
		assertArrayEquals(new Object[] {11, 21, 2}, touches.get(1).args);
		assertArrayEquals(new Object[] {12, 22, 1}, touches.get(2).args);

		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = 10;
		at[0].y = 20;
		at[1].x = 30;
		at[1].y = 40;
		// Action 0x0105 is ACTION_POINTER_DOWN for pointer index 1. Only that pointer, id 1 at
		// (30, 40), is expected to be sent, and it is sent with action 0 like a plain down.
		game.gameView.onTouchEvent(MotionEvent.obtain(0, 0, 0x0105, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertArrayEquals(new Object[] {30, 40, 0}, last("touch"));
	}

	/**
	 * Queues render result 512 without drawing a frame, so a running GL thread has to consume it
	 * and switch the flipper to child 1. The helper waits until that happens and returns the movie
	 * view.
	 */
	private MovieView playVideo() throws Exception {
		ShadowNativeCalls.renderResults.add(512);
		await(() -> game.viewFlipper.getDisplayedChild() == 1);
		return (MovieView) game.viewFlipper.getChildAt(1);
	}

	@Test
	public void videoPlaysAndEachWayStopsIt() throws Exception {
		start(true);
		// The movie number becomes the last path segment of the content URI that the video view
		// plays.
		ShadowNativeCalls.movieNumber = 7;
		ShadowNativeCalls.moviePath = "movie/intro";
		runGlThread();
		MovieView movie = playVideo();
		assertEquals("content://com.talnetix.blazingsouls.FileContentProvider/7", shadowOf(movie).getVideoURIString());
		// A key press on the movie view stops playback, shows the game view again, leaves the
		// renderer inactive and reports completion once.
		movie.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(0, game.viewFlipper.getDisplayedChild());
		assertFalse(GameRenderer.active);
		assertEquals(1, calls("nativeMovieHasCompleted").size());

		MovieView touched = playVideo();
		touched.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(2, calls("nativeMovieHasCompleted").size());
		// The completion path is posted, so the main looper must be idled before the count rises.
		shadowOf(playVideo()).getOnCompletionListener().onCompletion(null);
		ShadowLooper.idleMainLooper();
		assertEquals(3, calls("nativeMovieHasCompleted").size());
		// The error listener returns true, which tells MediaPlayer the error was handled; it still
		// reports completion and returns to the game view.
		assertTrue(shadowOf(playVideo()).getOnErrorListener().onError(null, 1, 0));
		assertEquals(4, calls("nativeMovieHasCompleted").size());
		assertEquals(0, game.viewFlipper.getDisplayedChild());

		// With the GL thread ended, bit 1024 in a frame is expected to switch the flipper back to
		// the game view while the movie child is showing.
		gl.end();
		game.viewFlipper.setDisplayedChild(1);
		frame(1024);
		assertEquals(0, game.viewFlipper.getDisplayedChild());

		runGlThread();
		MovieView paused = playVideo();
		boolean[] started = {false};
		// Once the video is prepared, playback is started on the player it is handed; the
		// anonymous MediaPlayer records that the start call happened.
		shadowOf(paused).getOnPreparedListener().onPrepared(new MediaPlayer() {
			@Override
			public void start() {
				started[0] = true;
			}
		});
		assertTrue(started[0]);
		// A pause during a video abandons it on resume.
		controller.pause().resume();
		assertEquals(0, game.viewFlipper.getDisplayedChild());
		assertEquals(5, calls("nativeMovieHasCompleted").size());
		// The resume removes the abandoned view, so a new MovieView occupies child 1.
		assertNotSame(paused, game.viewFlipper.getChildAt(1));
	}

	@Test
	public void musicThreadWritesTheEngineBufferUntilStopped() throws Exception {
		start(true);
		List<Integer> writes = new ArrayList<>();
		AudioTrack[] track = new AudioTrack[1];
		ShadowAudioTrack.addAudioDataListener((audioTrack, data, format) -> {
			synchronized (writes) {
				writes.add(data.length);
				track[0] = audioTrack;
			}
		});
		// With 100 music samples, the first write reaching AudioTrack is expected to be 200 bytes
		// long.
		ShadowNativeCalls.musicSamples = 100;
		frame(0);
		await(() -> {
			synchronized (writes) {
				return writes.size() > 2;
			}
		});
		// drain ends the GL thread and draws a last frame. After that the music loop must have
		// stopped and dropped its buffer, and its track must have been released, which leaves it
		// uninitialised.
		drain();
		assertFalse(renderer.musicRunning);
		assertNull(renderer.musicBuffer);
		assertEquals(200, (int) writes.get(0));
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track[0].getState());
	}

	@Test
	public void socketRelayEchoesThroughTheEngineAndReportsTheEnd() throws Exception {
		start(true);
		// The bytes cycle from 1 to 251 and never hold 0, so a gap left zero-filled in the echo
		// would not match.
		byte[] big = new byte[400000];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i % 251 + 1);
		}
		// Set to the total the test sends: 5 bytes of hello plus two rounds of 400000 bytes, 5 +
		// 800000 = 800005.
		ShadowNativeCalls.endAfterBytes = 5 + 2 * big.length;
		byte[] echo = new byte[5];
		try (ServerSocket server = new ServerSocket(8080, 1, InetAddress.getLoopbackAddress())) {
			// Bit 2 starts the relay, which connects to port 8080 on loopback, where the test's
			// ServerSocket is listening.
			frame(2);
			try (Socket peer = server.accept()) {
				peer.setSoTimeout(10000);
				OutputStream out = peer.getOutputStream();
				out.write("hello".getBytes());
				out.flush();
				InputStream in = peer.getInputStream();
				// read may return fewer bytes than asked for, so the loop runs until all 5 echoed
				// bytes are in.
				for (int n = 0; n < 5; n += in.read(echo, n, 5 - n)) {
				}
				assertEquals("hello", last("nativeProcessConnection")[0]);
				// Data piled up while the relay waits on the engine: once the socket's window has
				// grown, one read returns less than is available, and only what it read is relayed.
				Mutex engine = (Mutex) field(renderer, "frameLock");
				for (int round = 0; round < 2; round++) {
					engine.acquire();
					Thread writer = new Thread(() -> {
						try {
							out.write(big);
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
					writer.start();
					// The sleep gives the writer time to fill the socket buffers while the relay
					// is held on frameLock.
					Thread.sleep(300);
					engine.release();
					byte[] back = new byte[big.length];
					for (int n = 0; n < back.length; n += in.read(back, n, back.length - n)) {
					}
					writer.join();
					assertArrayEquals(big, back);
				}
				// Waits until the relay has reported its result and cleared relayRunning, so the
				// asserts below see the finished task.
				await(() -> !calls("nativeSetNetworkTaskResult").isEmpty() && !renderer.relayRunning);
			}
		}
		assertEquals("hello", new String(echo));
		assertEquals(1, calls("nativeInitConnection").size());
		assertEquals(1, calls("nativeFreeConnection").size());
		assertArrayEquals(new Object[] {0}, last("nativeSetNetworkTaskResult"));

		// No server: the failed connect reports 1.
		ShadowNativeCalls.reset();
		frame(2);
		await(() -> !calls("nativeSetNetworkTaskResult").isEmpty() && !renderer.relayRunning);
		assertArrayEquals(new Object[] {1}, last("nativeSetNetworkTaskResult"));
	}

	@Test
	public void engineCallbacksReachTheEngine() throws Exception {
		start(true);
		byte[] data = new byte[4];
		byte[] out = new byte[4];
		// jnativeA and jnativeB pass their arrays and count on unchanged, and jnativeB returns
		// what nativeB answered, here 0.
		game.jnativeA(data, out, 9);
		assertArrayEquals(new Object[] {data, out, 9}, last("nativeA"));
		assertEquals(0, game.jnativeB(data, out));
		assertArrayEquals(new Object[] {data, out}, last("nativeB"));
		game.jnativeC();
		game.jnativeD();
		assertEquals(1, calls("saveGameData").size());
		assertEquals(1, calls("deleteGameData").size());

		// Creates one save file in the game's private directory; jnativeE is expected to delete it
		// and to pass 3 as nativeF's second argument.
		File saves = game.getDir("", 0);
		new File(saves, "slot1").createNewFile();
		game.jnativeE();
		assertEquals(3, last("nativeF")[1]);
		assertEquals(0, saves.listFiles().length);
	}
}
