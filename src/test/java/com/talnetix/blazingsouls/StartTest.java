/*
 * Tests start-up and the EULA flow. Start must build the view flipper with the game surface first
 * and the movie view second. It must pass the package name, the install script and the EULA flag
 * to nativeInit1, and create the obb and data folders. Destroying the activity must close the
 * engine. Accepting the EULA stores the flag and tells the engine. Refusing or cancelling finishes
 * the activity without storing the flag.
 */
package com.talnetix.blazingsouls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;

public class StartTest extends GameTest {
	@Test
	public void startBuildsViewsAndHandsFactsToTheEngine() throws Exception {
		start(true);
		assertTrue(game.viewFlipper.getChildAt(0) instanceof GameSurfaceView);
		assertTrue(game.viewFlipper.getChildAt(1) instanceof MovieView);
		assertEquals(0, game.viewFlipper.getDisplayedChild());

		// The indexes follow nativeInit1's parameter order: 1 is packageName, 6 is installScript
		// and 9 is eulaAccepted.
		Object[] init = last("nativeInit1");
		assertEquals("com.talnetix.blazingsouls", init[1]);
		assertEquals(1, init[9]);
		byte[] script;
		// Reads the asset directly so its bytes can be compared with the script handed to the
		// engine.
		try (InputStream in = game.getAssets().open("install.scr")) {
			script = in.readAllBytes();
		}
		assertArrayEquals(script, (byte[]) init[6]);
		assertEquals(1, calls("nativePreBoot").size());
		File root = Environment.getExternalStorageDirectory();
		assertTrue(new File(root, "Android/obb/com.talnetix.blazingsouls").isDirectory());
		assertTrue(new File(root, "talnetix/bs_en").isDirectory());
		// The licence check started and was refused.
		assertEquals(1, calls("native1987").size());

		// Runs the activity's teardown: the engine must be closed exactly once and the game view
		// released.
		controller.pause().stop().destroy();
		assertEquals(1, calls("nativeClose").size());
		assertNull(game.gameView);
	}

	@Test
	public void eulaAcceptStoresTheFlagAndTellsTheEngine() {
		start(false);
		// Without a stored acceptance, start(false) passes 0 as eulaAccepted.
		assertEquals(0, last("nativeInit1")[9]);
		AlertDialog eula = dialog();
		ShadowAlertDialog shown = Shadow.extract(eula);
		assertEquals(game.getString(R.string.eula_title), shown.getTitle());
		assertTrue(shown.getMessage().toString().startsWith("END USER LICENSE AGREEMENT\n"));
		assertTrue(calls("nativeAcceptEula").isEmpty());

		click(eula, AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.getPreferences(Context.MODE_PRIVATE).getBoolean("eula.accepted", false));
		assertEquals(1, calls("nativeAcceptEula").size());
		assertFalse(game.isFinishing());

		// The next start skips the dialog and hands 1 to the engine.
		ShadowAlertDialog.reset();
		start(true);
		assertNull(dialog());
		assertEquals(1, last("nativeInit1")[9]);
	}

	@Test
	public void eulaRefuseOrCancelFinishes() {
		start(false);
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
		// Activity.getPreferences uses the activity's local class name as the file name. That name
		// is "BlazingSouls", so this reads the same store that the accept button writes to.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("BlazingSouls", 0).getBoolean("eula.accepted", false));

		start(false);
		dialog().cancel();
		// Dialog.cancel hands the cancel to the dialog's handler, so the main looper must run
		// before the listener can finish the activity.
		ShadowLooper.idleMainLooper();
		assertTrue(game.isFinishing());
		assertTrue(calls("nativeAcceptEula").isEmpty());
	}
}
