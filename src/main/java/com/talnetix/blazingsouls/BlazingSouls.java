/*
 * Runs the game as an Android activity. It loads a native library, gathers device, storage and
 * display details in onCreate and passes them to NativeCalls, then shows a ViewFlipper with the
 * game surface at child 0 and a video view at child 1. License results arrive through the
 * a(String, String), a() and a(int) callbacks, which fill the main and patch file fields and then
 * send native code toward expansion handling or game start. Download progress and state changes
 * come back through a(DownloadProgressInfo) and a_(int), and are mostly reported to native code.
 * Video playback and pausing work with the renderer through the static GameRenderer.active and
 * GameRenderer.stopped flags.
 */
package com.talnetix.blazingsouls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.talnetix.NativeCalls;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class BlazingSouls extends Activity implements com.google.android.vending.a.n, com.google.android.vending.expansion.downloader.m, EulaCallback
{
	/**
	 * Read by onKeyUp: when false, a plain back release is still sent to the renderer but the
	 * activity does not finish. Being volatile, a write from any thread is visible to the UI
	 * thread.
	 */
	public volatile boolean allowExit = true;
	public GameSurfaceView gameView = null;
	/**
	 * Set from the return value of nativeInit1. Values 1 and 2 decide which scan code on a BACK
	 * key counts as a game button in onKeyDown and onKeyUp.
	 */
	private int inputMode = 0;
	/**
	 * True from the end of playVideo until stopVideo or the video branch of onResume clears it.
	 * onPause picks its branch from this flag.
	 */
	private volatile boolean videoPlaying = false;
	/**
	 * Set by onPause so that onResume knows to drop the interrupted video and report it to native
	 * code as completed.
	 */
	private volatile boolean pausedDuringVideo = false;
	private MovieView videoView;
	/**
	 * Set when the EULA is accepted before gameView exists. onCreate then starts the game as soon
	 * as the view is built.
	 */
	private boolean startPending = false;
	
	private Class reflectedClass = null;
	private Object reflectedObject = null;
	private Method reflectedMethod = null;
	
	/**
	 * Filled from the display metrics in onCreate and used to size every new MovieView.
	 */
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * onStart and onStop check this for null before calling it, so both lifecycle methods run even
	 * when it is unset.
	 */
	com.google.android.vending.expansion.downloader.o downloaderClient;
	private com.google.android.vending.expansion.downloader.n downloaderService;
	
	/**
	 * Created by initLicenseCheck. The first license result or onDestroy releases it and sets it
	 * to null, so it is never released twice.
	 */
	com.google.android.vending.a.j licenseChecker = null;
	private com.google.android.vending.a.b licensePolicy = null;
	/**
	 * True after a successful license callback and false after a(int) or initLicenseCheck.
	 * onCreateDialog uses it for id 2 to choose between the retry-only dialog and the buy dialog.
	 */
	private boolean licenseChecked = false;
	
	/**
	 * The main file fields are copied from index 0 of the license policy in a(String, String). The
	 * patch fields below come from index 1, or are reset to null and 0.
	 */
	private String mainFileName;
	private String mainFileHash;
	private long mainFileSize;
	
	private String patchFileName;
	private String patchFileHash;
	private long patchFileSize;
	
	/**
	 * appPackageName is set at the very start of onCreate. obbFileName is set later in onCreate
	 * and can be replaced by the patch hash in applyExpansionFiles.
	 */
	public static String appPackageName;
	public static String obbFileName;
	
	/**
	 * Reset to 10 by initLicenseCheck.
	 */
	int currentState = 10;
	
	/**
	 * Runs once when the class loads, so the native library is in place before any NativeCalls
	 * method is reached from here. If the library cannot be loaded, the class fails to initialise
	 * with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("BlazingSouls");
	}
	
	/**
	 * Called from a_ on state 5. It reports the combined size to native code and, if the patch is
	 * larger, selects the patch. Example: main 100 and patch 0 gives a total of 100 and the patch
	 * branch is skipped. Main 100 and patch 200 with a hash sends the hash to native1977b, makes
	 * it the obbFileName, then reports 300. The result code 0 sent at the end differs from the 1
	 * sent on the failure paths in a_ and startExpansionDownload.
	 */
	final void applyExpansionFiles()
	{
		//Check if we are using a patch file
		long totalFileSize = mainFileSize+patchFileSize;
	    // The patch takes over only when it is both larger than the main file and has a hash.
	    // Without a patch, patchFileSize is 0, so this can never be true.
	    if(mainFileSize < patchFileSize && patchFileHash != null) 
	    {
	    	NativeCalls.native1977b(patchFileHash);
	    	obbFileName = patchFileHash;
	    }
	    
	    NativeCalls.native1977(totalFileSize);
	    
	    NativeCalls.nativeSetNetworkTaskResult(0);
	}
	
	/**
	 * Asks native code to fill a 512-byte buffer for the given index, then keeps the bytes before
	 * the first zero. The native side must write a zero byte within those 512 bytes, or the scan
	 * throws ArrayIndexOutOfBoundsException. The String is built with the platform default
	 * charset.
	 */
	private static String nativeString(int idx)
	{
    	byte[] prealloc = new byte[512];
		NativeCalls.nativeF(prealloc, idx);
    	int len = 0;
    	while (prealloc[len] != 0)
    	{
    		len++;
    	}
    	byte[] buffer = new byte[len];
    	for (int i = 0; i < len; i++)
    	{
    		buffer[i] = prealloc[i];
    	}
    	return new String(buffer);
	}
	
	/**
	 * Returns 1 if Build.TAGS contains native string 7. Otherwise it checks the paths from native
	 * strings 8 to 11 in order and returns 1 at the first one that exists. Any exception while
	 * checking a path is swallowed and treated as not found. A null TAGS value skips straight to
	 * the path checks. The result is passed to nativeInit1.
	 */
	private static int isDeviceRooted()
	{
		int rootState = 0;
		String binTags = Build.TAGS;
		if (binTags == null || !binTags.contains(nativeString(7)))
		{
			try
			{
				File file = new File(nativeString(8));
				if (file.exists())
				{
					return 1;
				}
			}
			catch (Throwable ignored)
			{
			}
			try
			{
				File file = new File(nativeString(9));
				if (file.exists())
				{
					return 1;
				}
			}
			catch (Throwable ignored)
			{
			}
			try
			{
				File file = new File(nativeString(10));
				if (file.exists())
				{
					return 1;
				}
			}
			catch (Throwable ignored)
			{
			}
			try
			{
				File file = new File(nativeString(11));
				if (file.exists())
				{
					return 1;
				}
			}
			catch (Throwable ignored)
			{
			}
		}
		else
		{
			rootState = 1;
		}
		return rootState;
	}
	
	/**
	 * Builds a new MovieView each time, fixed to the screen size, with completion, error and
	 * prepared listeners bound to this activity. onCreate, playVideo and onResume call it and then
	 * place the new view at flipper index 1.
	 */
	private void setupVideoView()
	{
		Context context = getBaseContext();
		videoView = new MovieView(this, context);
		videoView.setVideoSize(screenWidth, screenHeight);
		SurfaceHolder holder = videoView.getHolder();
		holder.setFixedSize(screenWidth, screenHeight);
		
		videoView.setOnCompletionListener(new MovieCompletionListener(this));
		videoView.setOnErrorListener(new MovieErrorListener(this));
		videoView.setOnPreparedListener(new MoviePreparedListener(this));
	}

	/**
	 * jnativeA to jnativeD pass their arguments straight to the matching NativeCalls entry points
	 * and add nothing of their own.
	 */
	public void jnativeA(byte[] param1, byte[] param2, int param3)
	{
		NativeCalls.nativeA(param1, param2, param3);
	}
	
	public int jnativeB(byte[] param1, byte[] param2)
	{
		return NativeCalls.nativeB(param1, param2);
	}

	public void jnativeC()
	{
		NativeCalls.saveGameData();
	}

	public void jnativeD()
	{
		NativeCalls.deleteGameData();
	}

	/**
	 * Deletes each entry directly inside the private app directory named by native string 3.
	 * File.delete does not remove a directory that still has contents, so only files and empty
	 * subdirectories go. The reflection fields are then reset.
	 */
	public void jnativeE()
	{
		File location = getDir(nativeString(3), Context.MODE_PRIVATE);
		File[] allFiles = location.listFiles();
		for (File singleFile: allFiles)
		{
			singleFile.delete();
		}
		reflectedClass = null;
		reflectedObject = null;
		reflectedMethod = null;
	}
	
	/**
	 * Resets the state and the checked flag, builds the policy and the checker, and starts the
	 * check. This activity is passed as the callback and implements the a(String, String), a() and
	 * a(int) methods below.
	 */
	final void initLicenseCheck()
	{
		currentState = 10;
		licenseChecked = false;
		
		licensePolicy = new com.google.android.vending.a.b(getApplicationContext(), new StringObfuscator());
		licenseChecker = new com.google.android.vending.a.j(this, licensePolicy, "YOUR_BASE64_LICENSE_PUBLIC_KEY");
	    licenseChecker.a(this);
	}
	
	/**
	 * When the expansion is missing, it builds a PendingIntent that relaunches this activity with
	 * the same action and categories. NEW_TASK and CLEAR_TOP reuse the existing instance. A
	 * non-zero result from DownloaderService.a posts ExpansionDownloadStartTask, and zero reports
	 * result 1 to native code. A NameNotFoundException is only printed. When the expansion is
	 * present, DelayedStartTask is posted instead.
	 */
	public final void startExpansionDownload()
    {	
		if (!isExpansionPresent())
		{	
			try
			{
				Intent launchIntent = getIntent();
				Intent downloaderIntent = new Intent(this, getClass());
				downloaderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				downloaderIntent.setAction(launchIntent.getAction());
				
				// getCategories returns null when the launch intent has no categories, so this
				// guard keeps the loop from throwing.
				if (launchIntent.getCategories() != null)
				{
					for (String category : launchIntent.getCategories())
					{
						downloaderIntent.addCategory(category);
					}
				}
				PendingIntent pendingIntent =  PendingIntent.getActivity(this, 0, downloaderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				int result = DownloaderService.a(this, pendingIntent, HDXDownloaderService.class);
				if (result != 0)
				{		
					runOnUiThread(new ExpansionDownloadStartTask(this));
				}
				else
				{
				    NativeCalls.nativeSetNetworkTaskResult(1);
				}
			}
			catch (PackageManager.NameNotFoundException eNotFound)
			{
			    eNotFound.printStackTrace();
			}
		}
		else
		{
			runOnUiThread(new DelayedStartTask(this));
		}
    }
	
	/**
	 * Maps a download state code to display flags, which here only drive console output. State 5
	 * hands off to applyExpansionFiles and returns without logging. States 1 to 4 and 7 report
	 * nothing to native code. States 6, 8 to 19 and unknown codes report result 1 to native code.
	 */
	@Override
	public final void a_(int newState)
	{	
	    boolean dashboardVisible = true;
	    boolean cellMessageVisible = false;
	    boolean isIndeterminate = true;
	    boolean isPaused = false;
	    switch (newState) 
	    {
	        case 1:
	            dashboardVisible = true;
	            break;
	        case 2:
	        case 3:
	            dashboardVisible = true;
	            break;
	        case 4:
	            dashboardVisible = true;
	            isIndeterminate = false;
	            break;
	        case 5:
	        	applyExpansionFiles();
	        	return;
	        case 6:
	        case 10:
	        case 11:
	        case 12:
	        case 13:
	        case 14:
	        case 17:
			    NativeCalls.nativeSetNetworkTaskResult(1);
	        	dashboardVisible = true;
	        	isPaused = true;
	        	isIndeterminate = false;
	            break;
	        case 7:
	        	dashboardVisible = true;
	        	isPaused = true;
	        	isIndeterminate = false;
	            break;
	        case 8:
	        case 9:
			    NativeCalls.nativeSetNetworkTaskResult(1);
	        	cellMessageVisible = true;
	        	dashboardVisible = false;
	        	isPaused = true;
	        	isIndeterminate = false;
	            break;
	        case 15:
	        case 16:
	        case 18:
	        case 19:
			    NativeCalls.nativeSetNetworkTaskResult(1);
	        	cellMessageVisible = false;
	        	dashboardVisible = false;
	        	isPaused = true;
	        	isIndeterminate = false;
	            break;
	        default:
			    NativeCalls.nativeSetNetworkTaskResult(1);
	        	dashboardVisible = true;
	        	isPaused = true;
	            break;
	    }
	    
	    System.out.println("newState = "+newState);
	    if (dashboardVisible) System.out.println("Showing dashboard");
	    if (cellMessageVisible) System.out.println("Showing cell message");
	    if (isPaused) System.out.println("paused");
	    if (isIndeterminate) System.out.println("indeterminate");

	}
	
	/**
	 * Forwards the progress value b to native1977, the same native entry that applyExpansionFiles
	 * uses for the total size.
	 */
	@Override
	public final void a(DownloadProgressInfo progress)
	{	
		NativeCalls.native1977(progress.b);
	}
	
	/**
	 * Builds downloaderService from the messenger and then calls it with downloaderClient.a().
	 * downloaderClient must be non-null by this point, or this throws NullPointerException.
	 */
	@Override
    public final void a(Messenger messenger) 
	{
        downloaderService = com.google.android.vending.expansion.downloader.h.a(messenger);
        downloaderService.a(downloaderClient.a());
	}
	
	/**
	 * Handles a successful license result. It records the file entries, releases the checker and
	 * passes both strings to nativeRuaKillerApp. If the expansion is present, native1966 runs. If
	 * it is absent and no main file name came back, native1987 runs and native1966 is skipped. If
	 * it is absent but named, native1977c runs before native1966.
	 */
	@Override
	public final void a(String currentLicensePolicyClassName, String arg)
	{
		licenseChecked = true;
		mainFileName = licensePolicy.a(0);
		mainFileHash = licensePolicy.b(0);
		mainFileSize = licensePolicy.c(0);
		
		// Index 1 is read only when b() is above 1. Otherwise the patch fields are reset, so
		// values from an earlier result never carry over.
		if (licensePolicy.b() > 1)
		{
			patchFileName = licensePolicy.a(1);
			patchFileHash = licensePolicy.b(1);
			patchFileSize = licensePolicy.c(1);
		}
		else
		{
			patchFileName = null;
			patchFileHash = null;
			patchFileSize = 0;
		}
		
		// Releasing and clearing the checker here means onDestroy finds null and does not release
		// it a second time.
		if (licenseChecker != null)
		{
			licenseChecker.a();
			licenseChecker = null;
		}
		
		NativeCalls.nativeRuaKillerApp(currentLicensePolicyClassName, arg);
		
		if(!isExpansionPresent())
		{
			if(mainFileName == null)
			{
				NativeCalls.native1987();
				return;
			}
			else
			{
				NativeCalls.native1977c();
			}
		}
		
		NativeCalls.native1966();
	}
	
	@Override
	public final void a()
	{
		// Has the same effect as a(0).
		a(0);
	}

	/**
	 * The reason code is ignored. Clearing licenseChecked makes a later id 2 dialog show the buy
	 * variant, and the game start task runs on the UI thread.
	 */
	@Override
	public final void a(int reason)
	{	
		licenseChecked = false;
		runOnUiThread(new GameStartTask(this));
	}
	
	/**
	 * After a refused check, drops the main and patch file fields that the last check left.
	 */
	static void clearSession(BlazingSouls game)
	{
		game.mainFileName = null;
		game.mainFileHash = null;
		game.mainFileSize = 0;
		game.patchFileName = null;
		game.patchFileHash = null;
		game.patchFileSize = 0;
	}
	
	/**
	 * Drops the checker that the caller has just released, so onDestroy won't release it again.
	 */
	static void refreshSession(BlazingSouls game)
	{
		game.licenseChecker = null;
	}
	
	@Override
    protected void onDestroy()
	{
    	super.onDestroy();
    	
    	// The download and relay threads stop before nativeClose, so neither calls into a closed
    	// native layer.
    	if (gameView.renderer != null)
    	{
    		gameView.renderer.stopDownloadThread();
    		gameView.renderer.stopRelayThread();
    	}
    
    	NativeCalls.nativeClose();
    	// The checker is still set here only if no license result arrived before the activity was
    	// destroyed.
    	if (licenseChecker != null)
    	{
    		licenseChecker.a();
    		licenseChecker = null;
    	}
    	
    	// Clearing these after nativeClose means later key events find gameView null and dispatch
    	// nothing.
    	gameView.renderer = null;
    	gameView = null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
          super.onConfigurationChanged(newConfig);
    }

	/**
	 * SEARCH is consumed without reaching the renderer. A BACK key counts as a game button only
	 * with scan code 305 in input mode 1, where it becomes key 305, or scan code 304 in input mode
	 * 2, where it stays BACK. Any other BACK press is consumed and not forwarded. Example: mode 1
	 * with scan code 305 sends command 17 with key 305 and value 1, and returns true.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event)
	{
		boolean callSuperKey = true;
		if (keyCode != KeyEvent.KEYCODE_SEARCH)
		{
			int adjustedKey = keyCode;
			
			boolean isBackButton = false;
			
			if (adjustedKey == KeyEvent.KEYCODE_BACK)
			{
				if (inputMode == 1 && event.getScanCode() == 305)
				{
					adjustedKey = 305;
					isBackButton = true;
				}
				if (inputMode == 2 && event.getScanCode() == 304)
				{
					adjustedKey = KeyEvent.KEYCODE_BACK;
					isBackButton = true;
				}
				if (!isBackButton)
				{
					return true;
				}
			}
			
			if (gameView != null && gameView.renderer != null)
			{
				gameView.renderer.dispatchCommand(17, adjustedKey, 1, 0);
			}
			// Keys that are not game buttons also go to the framework, and returning false lets it
			// continue handling them. Mapped buttons return true so the system does not act on
			// BACK.
			if (!isBackButton)
			{
				super.onKeyDown(keyCode, event);
				callSuperKey = false;
			}
		}
		return callSuperKey;
	}

	/**
	 * Uses the same BACK mapping as onKeyDown, sending value 0 for release. A plain BACK release
	 * is treated as a request to quit: it sends command 13, then finishes only when allowExit is
	 * true. If allowExit is false, it returns true at once.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean callSuperKey = true;
		if (keyCode != KeyEvent.KEYCODE_SEARCH)
		{
			boolean stop = false;
			boolean isBackButton = false;
			
			int adjustedKey = keyCode;
			
			if (adjustedKey == KeyEvent.KEYCODE_BACK)
			{
				if (inputMode == 1 && event.getScanCode() == 305)
				{
					adjustedKey = 305;
					isBackButton = true;
				}
				if (inputMode == 2 && event.getScanCode() == 304)
				{
					adjustedKey = KeyEvent.KEYCODE_BACK;
					isBackButton = true;
				}
				if (!isBackButton)
				{
					callSuperKey = false;
					stop = true;
				}
			}
			
			if (stop)
			{
				if (gameView != null && gameView.renderer != null)
				{
					gameView.renderer.dispatchCommand(13, 0, 0, 0);
				}
				if (!allowExit)
				{
					return true;
				}
				finish();
			}
			else
			{
				if (gameView != null && gameView.renderer != null)
				{
					gameView.renderer.dispatchCommand(17, adjustedKey, 0, 0);
				}
			}
			// A plain BACK reaches this point only when finish() ran. It is still passed to super,
			// and the method returns false.
			if (!isBackButton)
			{
				super.onKeyUp(keyCode, event);
				callSuperKey = false;
			}
		}
		return callSuperKey;
	}
	
	/**
	 * Playback is stopped only when a video is active. The view flips back to the game surface
	 * either way, and clearing GameRenderer.active lets the render loop run again.
	 */
	public final void stopVideo()
	{
		if (videoPlaying)
		{
			videoView.stopPlayback();
		}
		viewFlipper.setDisplayedChild(0);
		GameRenderer.active = false;
		videoPlaying = false;
	}
	
	/**
	 * Swaps a fresh MovieView into slot 1, and native code writes the video path into a 1024-byte
	 * buffer and returns the movie number. The wait loop polls every 100 ms and blocks whichever
	 * thread calls this until the renderer reports that it has stopped. The content URI is the
	 * provider authority followed by the movie number.
	 */
	public final void playVideo()
	{
		viewFlipper.removeViewAt(1);
		setupVideoView();
		viewFlipper.addView(videoView, 1);
		
		byte[] path = new byte[1024];
		int movieToPlay = NativeCalls.nativeGetVideoPath(path);
		
		int len = 0;
		while (path[len] != 0)
		{
			len++;
		}
		byte[] actualPath = new byte[len];
		for (int i = 0; i < len; i++)
		{
			actualPath[i] = path[i];
		}
		
		// Wait until the renderer has stopped before switching to the video
		GameRenderer.active = true;
		while (!GameRenderer.stopped)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		viewFlipper.setDisplayedChild(1);
		
		Uri video = Uri.parse("content://com.talnetix.blazingsouls.FileContentProvider" + "/" + movieToPlay); 
		videoView.setVideoURI(video);
		videoView.bringToFront();
		videoView.requestFocus();
		videoPlaying = true;	
	}
	
	/**
	 * If the EULA is accepted before onCreate has built gameView, startPending postpones the start
	 * until the view exists.
	 */
	@Override
	public final void onEulaAccepted()
	{
		if (gameView != null)
		{
			gameView.startGame();
		}
		else
		{
			startPending = true;
		}
	}

	/**
	 * Runs the same client disconnect and super.onStop as the lifecycle stop, but outside the
	 * normal lifecycle.
	 */
	public final void forceStop()
	{
		onStop();
	}
	
	/**
	 * Native code picks the link: ids 1 and 2 open fixed store listings, and any other id does
	 * nothing.
	 */
	public final void openStorePage()
	{
		String goToUrl = null;
		int urlId = NativeCalls.GetUrlId();
		switch (urlId)
		{
		case 1:
			goToUrl = "https://play.google.com/store/apps/details?id=com.talnetix.spectralsouls";
			break;
		case 2:
			goToUrl = "https://play.google.com/store/apps/details?id=com.talnetix.goc4";
			break;
		default:
			break;
		}
		if (goToUrl != null)
		{
			Intent browseIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(goToUrl));
			startActivity(browseIntent);
		}
	}
	
	@Override
	protected void onStart()
	{
		// Connecting before super.onStart means the client is attached by the time the activity is
		// started. Exceptions are printed and do not stop startup.
		if (downloaderClient != null)
		{
			try
			{
				downloaderClient.a(this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		// Mirrors onStart: the client is detached before super.onStop. Failures are printed only.
		if (downloaderClient != null)
		{
			try
			{
				downloaderClient.b(this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		super.onStop();
	}
	
    @Override
    protected void onPause()
    {
    	// When no video is playing, the renderer is told to stop and the UI thread waits until it
    	// has, before the GL view is paused. When a video is playing, the renderer is flagged and
    	// the video paused without waiting for the stopped flag. Both branches then sleep for one
    	// second on the UI thread.
    	if (!videoPlaying)
    	{
    		pausedDuringVideo = false;
    		GameRenderer.active = true;
			while (!GameRenderer.stopped)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
       	 	gameView.onPause();
       	 	try
       	 	{
       	 		Thread.sleep(1000);
       	 	}
       	 	catch (InterruptedException e)
       	 	{
       	 		e.printStackTrace();
       	 	}
    	}
    	else
    	{
    		pausedDuringVideo = true;
       	 	GameRenderer.active = true;
       	 	videoView.pause();
       	 	gameView.onPause();
       	 	try
       	 	{
       	 		Thread.sleep(1000);
       	 	}
       	 	catch (InterruptedException e)
       	 	{
       	 		e.printStackTrace();
       	 	}
    	}
    	super.onPause();
    }
    
    /**
     * Child 0 is the game surface and child 1 is the video view. Child 1 is replaced whenever
     * setupVideoView runs, so its listeners always belong to the current view.
     */
    ViewFlipper viewFlipper;
    
    @Override
    protected void onResume()
    {
    	// A video interrupted by a pause is dropped rather than resumed: native code is told the
    	// movie completed, the game view resumes, a new video view replaces slot 1, and a layout
    	// request is posted after a one-second sleep. pausedDuringVideo is not cleared here; the
    	// next non-video onPause resets it.
    	if (pausedDuringVideo)
    	{
    		if (videoPlaying)
        	{
        		videoView.stopPlayback();
        	}
        	
    		viewFlipper.setDisplayedChild(0);
    		videoPlaying = false;
    		NativeCalls.nativeMovieHasCompleted();
       	    viewFlipper.requestLayout();
       	    GameRenderer.active = false;
    		gameView.onResume();
       	    viewFlipper.removeViewAt(1);
       	 	
	       	setupVideoView();
	
	       	viewFlipper.addView(videoView, 1);
	       	try
	       	{
	       		Thread.sleep(1000);
	       	}
	       	catch (InterruptedException e)
	       	{
	       		e.printStackTrace();
	       	}
	       	runOnUiThread(new LayoutRequestTask(this));
    	}
    	else
    	{
    		// Normal resume: the renderer flag is cleared, the GL view resumes, and slot 1 gets a
    		// fresh video view while the game stays displayed.
    		GameRenderer.active = false;
       	    gameView.onResume();
       	    viewFlipper.removeViewAt(1);
       	 	
	       	setupVideoView();
	
	       	viewFlipper.addView(videoView, 1);
	       	viewFlipper.setDisplayedChild(0);
	       	try
	       	{
	       		Thread.sleep(1000);
	       	}
	       	catch (InterruptedException e)
	       	{
	       		e.printStackTrace();
	       	}
    	}
       	 
    	super.onResume();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Set before super.onCreate, so it is available to anything that runs during the rest of
    	// startup.
    	appPackageName = getApplicationContext().getPackageName();
    	
    	super.onCreate(savedInstanceState);
    	
    	// The EULA result is passed to nativeInit1 later. onEulaAccepted may run before gameView
    	// exists, which is why startPending is checked after the view is built.
    	int eulaResult = EulaDialog.showEula(this);
    	
    	Context context = getBaseContext();
    	String publicSourceDir = null;
    	String soDir = null;
    	
    	PackageManager pm = getPackageManager();
    	try {
    		ApplicationInfo ai = pm.getApplicationInfo(this.getClass().getPackage().getName(), 0);
    		publicSourceDir = ai.sourceDir;
    		
    		// The native library path is built from the app data directory. If the package lookup
    		// fails, both paths stay null and are passed to native code as they are.
    		soDir = ai.dataDir+"/lib/libBlazingSouls.so";
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	
      	// Window features must be requested before setContentView, which happens at the end of
      	// this method.
      	requestWindowFeature(Window.FEATURE_NO_TITLE);
      	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
    	String deviceIdString = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    	WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	
    	String mac = manager.getConnectionInfo().getMacAddress();
    	
    	int androidVersion = android.os.Build.VERSION.SDK_INT;
    	
    	// Fallback order for the device id: the telephony id, then "MAC" followed by the Wi-Fi
    	// MAC, then a fixed string of zeros.
    	if (deviceIdString == null)
    	{
    		if (mac != null)
        	{
        		deviceIdString = "MAC"+mac;	
        	}
        	else
        	{
        		deviceIdString = "000000000000000";
        	}
    	}
    	
    	boolean externalStorageAvailable = false;
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state))
    	{
    		externalStorageAvailable = true;
    	}
    	
    	String packageName = getPackageName();
    	
    	File externalStorage = Environment.getExternalStorageDirectory();
    	String path = externalStorage.getAbsolutePath();
    	if (externalStorageAvailable)
    	{
    		// File.mkdir creates one level only, so Android/obb is made before the per-package
    		// folder inside it.
    		File obbRoot = new File(externalStorage.getPath() + "/Android/", "obb");
        	if (!obbRoot.exists())
        	{
        		obbRoot.mkdir();
        	}
        	
        	File obbDir = new File(externalStorage.getPath() + "/Android/obb/", packageName);
        	if (!obbDir.exists())
        	{
        		obbDir.mkdir();
        	}
    	}
    	
    	if (externalStorageAvailable)
    	{
    		File dir;
    		
    		// A working folder and its subfolder are created the same way, parent first, only when
    		// storage is mounted.
    		dir = new File(externalStorage.getPath(), "talnetix");
        	if (!dir.exists())
        	{
        		dir.mkdir();
        	}
        	
        	dir = new File(externalStorage.getPath() + "/talnetix/", "bs_en");
        	if (!dir.exists())
        	{
        		dir.mkdir();
        	}
    	}
    	
    	int myUid = android.os.Process.myUid();

    	byte[] installScript = null;
    	try (InputStream inputStream = context.getResources().getAssets().open("install.scr"))
    	{
    		// available() is used as the whole asset size, and a single read fills the array. If
    		// opening fails, installScript stays null and is passed to native code as null.
    		int scriptSize = inputStream.available();
    		installScript = new byte[scriptSize];
    		inputStream.read(installScript);
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
    	
    	String brand, manufacturer, model, product;
    	
    	brand = Build.BRAND;
    	manufacturer = Build.MANUFACTURER;
    	model = Build.MODEL;
    	product = Build.PRODUCT;
  
    	// Build fields that are null are replaced with "UNKNOWN", so native code always receives
    	// non-null strings.
    	if (brand == null)
    	{
    		brand = "UNKNOWN";
    	}
    	if (manufacturer == null)
    	{
    		manufacturer = "UNKNOWN";
    	}
    	if (model == null)
    	{
    		model = "UNKNOWN";
    	}
    	if (product == null)
    	{
    		product = "UNKNOWN";
    	}
    	
    	DisplayMetrics displayMetrics = new DisplayMetrics();
    	WindowManager windowManager = this.getWindowManager();
    	Display display = windowManager.getDefaultDisplay();
    	display.getMetrics(displayMetrics);
    	screenWidth = displayMetrics.widthPixels;
    	screenHeight = displayMetrics.heightPixels;
    	boolean isTablet = false;
    	// A device counts as a tablet if either side is at least 6 inches. Example: 1280 pixels at
    	// an xdpi of 213 is about 6.01 inches, so the device is a tablet.
    	if (screenWidth/displayMetrics.xdpi >= 6.0f || screenHeight/displayMetrics.ydpi >= 6.0)
    	{
    		isTablet = true;
    	}
    	
    	obbFileName = com.google.android.vending.expansion.downloader.l.a(this);
      	
      	// The return value selects the key mapping mode, and nativePreBoot then supplies the
      	// orientation for the game view.
      	inputMode = NativeCalls.nativeInit1(path, packageName, 1, obbFileName, deviceIdString, externalStorageAvailable ? 1 : 0, installScript, publicSourceDir, soDir, eulaResult, androidVersion, null, null, myUid, brand, manufacturer, model, product, isDeviceRooted(), isTablet ? 1 : 0);
      	
      	int screenOrientation = NativeCalls.nativePreBoot();
      	
      	// onCreate runs on the UI thread, so runOnUiThread runs this task at once, before gameView
      	// is created below.
      	runOnUiThread(new GameResumeTask(this));
      	
      	gameView = new GameSurfaceView(this, this, screenOrientation, screenWidth, screenHeight);
      	if (startPending)
      	{
      		gameView.startGame();
      	}
        
        // The game view has to exist before the flipper is filled, since slot 0 holds it and slot
        // 1 holds the video view.
        viewFlipper = new ViewFlipper(context);
        
      	setupVideoView();
      	
      	viewFlipper.addView(gameView, 0);
        viewFlipper.addView(videoView, 1);
        viewFlipper.setDisplayedChild(0);
    	
    	setContentView(viewFlipper);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	// Ids 0 to 7 each build a dialog that cannot be cancelled. Any other id returns null.
    	AlertDialog dialog = null;
    	if (id == 0)
    	{
    		int bodyText;
    		int installText;
    		// The installer dialog text depends on whether the expansion file is already present.
    		if (isExpansionPresent())
    		{
    			bodyText = R.string.installer_body2;
    			installText = R.string.installer_install_button2;
    		}
    		else
    		{
    			bodyText = R.string.installer_body1;
    			installText = R.string.installer_install_button1;
    		}
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.installer_title)
    			.setMessage(bodyText)
    			.setCancelable(false)
    			.setPositiveButton(installText, new InstallerConfirmListener(this))
    			.setNegativeButton(R.string.installer_quit_button, new InstallerQuitListener(this))
    			.setNeutralButton(R.string.installer_faq_button, new InstallerFaqListener(this))
    			.create();
    	}
    	else if (id == 1)
    	{
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.faq_title)
    			.setMessage(R.string.faq_body)
    			.setCancelable(false)
    			.setPositiveButton(R.string.faq_button_ok, new FaqOkListener(this))
    			.setNegativeButton(R.string.faq_quit_button, new FaqQuitListener(this))
    			.create();
    	}
    	else if (id == 2)
    	{
    		// Licensed but no expansion file was returned
    		if (mainFileName == null && licenseChecked)
    		{
    			dialog = new AlertDialog.Builder(this)
    				.setTitle(R.string.google_title)
    				.setMessage(R.string.google_body2)
    				.setCancelable(false)
    				.setNegativeButton(R.string.google_quit_button, new GoogleErrorQuitListener(this))
    				.setNeutralButton(R.string.google_retry_button, new GoogleErrorRetryListener(this))
    				.create();
    		}
    		else
    		{
    			dialog = new AlertDialog.Builder(this)
    				.setTitle(R.string.google_title)
    				.setMessage(R.string.google_body)
    				.setCancelable(false)
    				.setPositiveButton(R.string.google_buy_button, new GoogleBuyClickListener(this))
    				.setNegativeButton(R.string.google_quit_button, new GoogleQuitListener(this))
    				.setNeutralButton(R.string.google_retry_button, new GoogleRetryListener(this))
    				.create();
    		}
    	}
    	else if (id == 3)
    	{
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.badhard_title)
    			.setMessage(R.string.badhard_body)
    			.setCancelable(false)
    			.setNegativeButton(R.string.faq_quit_button, new BadHardwareQuitListener(this))
    			.create();
    	}
    	else if (id == 4)
    	{
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.sdcard_title)
    			.setMessage(R.string.sdcard_body)
    			.setCancelable(false)
    			.setPositiveButton(R.string.faq_button_ok, new SdcardOkListener(this))
    			.setNegativeButton(R.string.faq_quit_button, new SdcardQuitListener(this))
    			.create();
    	}
    	else if (id == 5)
    	{
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.update_title)
    			.setMessage(R.string.update_body)
    			.setCancelable(false)
    			.setPositiveButton(R.string.faq_button_ok, new UpdateOkListener(this))
    			.setNegativeButton(R.string.faq_quit_button, new UpdateQuitListener(this))
    			.create();
    	}
    	else if (id == 6)
    	{
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.connection_title)
    			.setMessage(R.string.connection_body)
    			.setCancelable(false)
    			.setPositiveButton(R.string.faq_button_ok, new ConnectionOkListener(this))
    			.setNegativeButton(R.string.faq_quit_button, new ConnectionQuitListener(this))
    			.create();
    	}
    	else if (id == 7)
    	{
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.package_title)
    			.setMessage(R.string.package_body)
    			.setCancelable(false)
    			.setPositiveButton(R.string.faq_button_ok, new PackageOkListener(this))
    			.setNegativeButton(R.string.faq_quit_button, new PackageQuitListener(this))
    			.create();
    	}
    	return dialog;
    }
	
	/**
	 * Resolves the expansion file name, adds ".tmp", resolves the full path, and returns the
	 * length of that temporary file, or 0 if it does not exist.
	 */
	public final long getDownloadedBytes()
	{
		String fileName = com.google.android.vending.expansion.downloader.l.a(this);
		String tempName = fileName;
		if (tempName != null && tempName != "")
		{
			tempName += ".tmp";
		}
		
		String fullPath = com.google.android.vending.expansion.downloader.l.a(this, tempName);
		File tempFile = new File(fullPath);
		if (tempFile.exists())
		{
			return tempFile.length();
		}
		return 0;
	}
	
	public final String getMainFileName()
    {
    	return mainFileName;
    }
	
	/**
	 * Passes the resolved file name, a fixed long constant and false to l.a.
	 * startExpansionDownload, a(String, String) and onCreateDialog all branch on this result.
	 */
	public final boolean isExpansionPresent()
	{
		String fileName = com.google.android.vending.expansion.downloader.l.a(this);
		return com.google.android.vending.expansion.downloader.l.a(this, fileName, 1171996672L, false);
	}
	
	/**
	 * Resolves the same file name as isExpansionPresent and returns the full path that l.a builds
	 * from it.
	 */
	public final String getObbPath()
    {
    	String fileName = com.google.android.vending.expansion.downloader.l.a(this);
		String fullFileName = com.google.android.vending.expansion.downloader.l.a(this, fileName);
		return fullFileName;
    }
    
    public final long getMainFileSize()
    {
    	return mainFileSize;
    }
}
