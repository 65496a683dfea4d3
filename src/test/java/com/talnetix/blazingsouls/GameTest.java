/*
 * Base for the game's Robolectric tests. It launches BlazingSouls with a launcher intent and keeps
 * the controller, activity, renderer and optional GL thread in fields for subclasses. Before each
 * test it resets ShadowNativeCalls and GameRenderer's static flags; after each test it ends the GL
 * thread and draws one last frame with the renderer active. Helpers drive single frames, wait on
 * conditions while idling the main looper, bind the downloader service, build a sparse expansion
 * file, and read or write private fields by reflection.
 */
package com.talnetix.blazingsouls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.a.b;
import com.google.android.vending.a.j;
import com.talnetix.ShadowNativeCalls;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the game as its launcher intent does, with the engine stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	ActivityController<BlazingSouls> controller;
	BlazingSouls game;
	GameRenderer renderer;
	/**
	 * This is set only by runGlThread, and drain ends it whenever it is present.
	 */
	Launcher.GlThread gl;

	@Before
	public void resetHost() {
		ShadowNativeCalls.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These flags are static and outlive each test, so every test starts active and stopped.
		GameRenderer.active = true;
		GameRenderer.stopped = true;
	}

	@After
	public void drain() throws Exception {
		if (gl != null) {
			gl.end();
		}
		GameRenderer.active = true;
		if (renderer != null) {
			// The music test relies on this last frame, drawn with active forced true, to end its
			// music thread.
			renderer.onDrawFrame(null);
		}
	}

	BlazingSouls start(boolean eulaAccepted) {
		// A device's shared storage has its Android folder.
		new File(Environment.getExternalStorageDirectory(), "Android").mkdirs();
		// The EULA flag is written before launch so that the activity sees it from its first
		// callbacks.
		RuntimeEnvironment.getApplication().getSharedPreferences("BlazingSouls", Context.MODE_PRIVATE)
				.edit().putBoolean("eula.accepted", eulaAccepted).commit();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup carries the activity through create, start, resume and becoming visible, so the
		// view and its renderer exist on return.
		controller = Robolectric.buildActivity(BlazingSouls.class, launch).setup();
		game = controller.get();
		renderer = game.gameView.renderer;
		return game;
	}

	/** Begins behind the check: hands the policy a licensed answer, then calls the allow callback. */
	void licensed(String extras) throws Exception {
		b policy = (b) field(game, "licensePolicy");
		policy.a(b.LICENSED, extras);
		game.licenseChecker = new j(game, policy, "key");
		game.a("policy", "arg");
	}

	/** One frame on the GL thread's part, whose render answers bits. */
	void frame(int bits) {
		// The result is queued before drawing, so this frame's nativeRender answers these bits;
		// idling the main looper then runs whatever the frame posted.
		ShadowNativeCalls.renderResults.add(bits);
		renderer.onDrawFrame(null);
		ShadowLooper.idleMainLooper();
	}

	/** Robolectric binds no service by itself: the host hands the bind the service's binder. */
	ShadowApplication bindDownloader() {
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		// This must run after start, since the ComponentName is built from game.
		host.setComponentNameAndServiceForBindService(new ComponentName(game, HDXDownloaderService.class),
				Robolectric.setupService(HDXDownloaderService.class).onBind(null));
		return host;
	}

	void runGlThread() {
		// The thread draws frames by itself and consumes the queued render results; it runs until
		// gl.end is called.
		gl = new Launcher.GlThread(renderer);
		gl.start();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times with 10 ms sleeps, about 10 seconds, idling the main looper each
		// time so that posted work can make the condition true. If the condition is still false,
		// it fails through the assert.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<ShadowNativeCalls.Call> calls(String name) {
		return ShadowNativeCalls.calls(name);
	}

	static Object[] last(String name) {
		return ShadowNativeCalls.last(name);
	}

	/** The expansion file at the path the game uses, sparse, of the given size. */
	File expansion(long size) throws Exception {
		File file = new File(game.getObbPath());
		file.getParentFile().mkdirs();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// setLength gives the file its size without writing any data.
			raf.setLength(size);
		}
		return file;
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, not its superclasses, so the field
		// must be declared on that class.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void setField(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
