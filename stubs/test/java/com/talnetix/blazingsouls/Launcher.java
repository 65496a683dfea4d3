/*
 * Start of the game under Robolectric, which stands in for the Android host (run by the README's
 * start command; the normal test run leaves it out). It does the host's part and no more: starts
 * BlazingSouls from its launcher intent, shows the dialog a user would see, presses the EULA's
 * accept button, runs frames as the GL thread would, prints the calls the engine stand-in got and
 * finishes the activity.
 */
package com.talnetix.blazingsouls;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import com.talnetix.ShadowNativeCalls;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		// A device's shared storage is mounted and has its Android folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "Android").mkdirs();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<BlazingSouls> controller = Robolectric.buildActivity(BlazingSouls.class, launch).setup();
		BlazingSouls game = controller.get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			ShadowAlertDialog shown = Shadow.extract(dialog);
			System.out.println("Dialog: " + shown.getTitle());
			System.out.println(shown.getMessage());
			for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
				Button button = dialog.getButton(which);
				if (button != null && button.getText().length() > 0) {
					System.out.println("[" + button.getText() + "]");
				}
			}
			System.out.println("Pressing Accept");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}

		GameRenderer renderer = game.gameView.renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 720);
		GlThread gl = new GlThread(renderer);
		gl.start();
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();

		System.out.println("Calls the engine got:");
		for (ShadowNativeCalls.Call call : ShadowNativeCalls.calls()) {
			System.out.println("  " + call);
		}

		game.finish();
		controller.pause().stop().destroy();
		gl.end();
		System.out.println("Finished: " + game.isFinishing());
	}

	/** Calls the renderer as the device's GL thread would, until ended. */
	static final class GlThread extends Thread {
		private final GameRenderer renderer;
		private volatile boolean running = true;

		GlThread(GameRenderer renderer) {
			this.renderer = renderer;
			setDaemon(true);
		}

		@Override
		public void run() {
			while (running) {
				renderer.onDrawFrame(null);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		void end() throws InterruptedException {
			running = false;
			join();
		}
	}
}
