/*
 * Runs the native game loop on the GL thread and turns its results into thread and activity
 * actions. Every native command goes through dispatchCommand, which makes the call while holding
 * frameLock, so render, touch and network calls are serialized. The static active and stopped
 * flags drive onDrawFrame. Setting active makes the next frame drive native quit to completion and
 * stop music. Clearing it lets a stopped renderer re-create its surface, start music and resume.
 * Each normal frame sleeps to a 16 or 33 ms budget, renders with the measured delta, then starts
 * or stops worker threads from the result bits.
 */
package com.talnetix.blazingsouls;

import android.opengl.GLSurfaceView;
import android.view.HapticFeedbackConstants;

import com.talnetix.NativeCalls;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the native game from the GL thread. Each frame calls native render and acts on the bits
 * it returns. The music, relay and download threads are started and stopped from here.
 */
final class GameRenderer implements GLSurfaceView.Renderer {
    /**
     * Allocated and cleared by MusicPlaybackRunnable, so it is null while no music thread runs;
     * command 1 fills it as well.
     */
    byte[] musicBuffer;
    /**
     * Static and volatile, so a write from any thread is seen by the next onDrawFrame; both start
     * true, which makes onDrawFrame return at once until active is cleared.
     */
    public static volatile boolean stopped = true;
    public static volatile boolean active = true;
    public BlazingSouls souls;
    byte[] connectionBuffer;
    byte[] ipAddress;
    byte[] connectionResponse;
    /**
     * System.nanoTime of the moment the previous frame's sleep ended; 0 marks that no frame has
     * run yet.
     */
    private long lastFrameTime = 0L;
    private Thread musicThread = null;
    private Thread relayThread = null;
    private Thread downloadThread = null;
    /**
     * Two uses: while not lagging it gains 8 per overlong frame, while lagging it counts down the
     * on-time frames needed to leave lagging.
     */
    private int frameSkipCounter = 0;
    private boolean lagging = false;
    /**
     * Set by command 13 and passed to exactly one render call, which then clears it.
     */
    private int pendingRenderFlag = 0;
    private int extraRenderArg = 0;

    /**
     * musicRunning is set by MusicPlaybackRunnable for as long as it plays, and that loop checks
     * musicStopRequested before each chunk.
     */
    volatile boolean musicRunning = false;
    volatile boolean musicStopRequested = false;

    volatile boolean relayRunning = false;
    volatile boolean relayStopRequested = false;

    volatile boolean downloadRunning = false;
    volatile boolean downloadStopRequested = false;

    /**
     * surfaceNeedsInit makes the resume path call onSurfaceCreated itself; surfaceChanged must be
     * true before music restarts and play resumes.
     */
    private volatile boolean surfaceNeedsInit = true;
    private volatile boolean surfaceChanged = false;

    volatile InputStream downloadInput = null;
    private HttpURLConnection downloadConnection = null;
    /**
     * Chosen by bit 4 of the previous render result, it picks the 16 ms budget for the next frame
     * instead of the 33 ms one.
     */
    private volatile boolean vsyncMode = true;
    /**
     * Reset each frame and set only when a lagging frame took more than 58 ms; passed to this
     * frame's render.
     */
    private boolean slowFrame = false;
    private Mutex frameLock = new Mutex(this);

    /**
     * Blocks the caller until the music thread clears musicRunning, checking once a second with no
     * upper limit; called from onDrawFrame, this holds up frames until the music loop ends.
     */
    private void stopMusicThread() {
        if (musicRunning) {
            musicStopRequested = true;
            while (musicRunning) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        musicThread = null;
    }

    /**
     * Does nothing while a relay thread runs. The stop flag is cleared first so the new thread
     * does not exit at once. Daemon threads do not keep the process alive.
     */
    private void startRelayThread() {
        relayThread = null;
        if (!relayRunning) {
            relayStopRequested = false;
            relayThread = new Thread(new SocketRelayTask(this));
            relayThread.setDaemon(true);
            relayThread.start();
        }
    }

    private void startDownloadThread() {
        downloadThread = null;
        if (!downloadRunning) {
            downloadStopRequested = false;
            downloadThread = new Thread(new FileDownloadTask(this));
            downloadThread.setDaemon(true);
            downloadThread.start();
        }
    }

    // Runs one native command while holding the frame lock
    public final int dispatchCommand(int command, int y, int z, int data)
    {
        int result;

        try
        {
            this.frameLock.acquire();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        // y, z and data are the command's arguments. Command 13 only sets a flag,
        // which the next render passes once and then clears.
        switch (command)
        {
            case 0:
                // y carries the frame delta in milliseconds from onDrawFrame, or 0 during the quit
                // loop.
                result = NativeCalls.nativeRender(0.0F, 0.0F, 0.0F, pendingRenderFlag, extraRenderArg, lagging, slowFrame, y);
                pendingRenderFlag = 0;
                break;
            case 1:
                result = NativeCalls.MusicFillBuffer(musicBuffer);
                break;
            case 2:
                NativeCalls.touch(y, z, data);
                result = 0;
                break;
            case 3:
                result = NativeCalls.nativeSetQuit();
                break;
            case 4:
                NativeCalls.nativeInitConnection();
                result = 0;
                break;
            case 5:
                NativeCalls.nativeFreeConnection();
                result = 0;
                break;
            case 6:
                result = NativeCalls.nativeProcessConnection(connectionBuffer, connectionResponse, y, z);
                break;
            case 7:
                result =  NativeCalls.nativeProcessNeedWrite();
                break;
            case 8:
                result = NativeCalls.nativeProcessNetwork();
                break;
            case 9:
                result = NativeCalls.nativeErrorConnection();
                break;
            case 10:
                NativeCalls.nativeSetNetworkTaskResult(y);
                result = 0;
                break;
            case 11:
                NativeCalls.nativeGetIpAdress(ipAddress);
                result = 0;
                break;
            case 12:
                NativeCalls.nativeAcceptEula();
                result = 0;
                break;
            case 13:
                pendingRenderFlag = 1;
                result = 0;
                break;
            case 14:
                NativeCalls.nativeGetIpAdressDownload(ipAddress);
                result = 0;
                break;
            case 15:
                NativeCalls.nativeProcessConnectionDownload(connectionBuffer, y);
                result = 0;
                break;
            case 16:
                NativeCalls.nativeSetOriginalSizeScreen(y, z);
                result = 0;
                break;
            case 17:
                NativeCalls.nativeKeys(y, z);
                result = 0;
                break;
            case 18:
                result = 0;
                NativeCalls.CriRun();
                break;
            default:
                result = 0;
        }

        this.frameLock.release();
        return result;
    }

    public final void stopRelayThread() {
        // Gives the thread up to three one-second waits to notice the stop flag before it is
        // interrupted.
        if (relayRunning) {
            relayStopRequested = true;
            int retryCount = 3;
            while (retryCount > 0) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!relayRunning) {
                    retryCount = 0;
                } else {
                    retryCount--;
                }
            }

            if (relayThread != null) {
                relayThread.interrupt();
            }
        }
        relayThread = null;
    }

    public final void stopDownloadThread() {
        if (downloadRunning) {
            // The stream the download task reads is closed before the stop flag is set, then the
            // wait follows the same three-second pattern as stopRelayThread before interrupting.
            if (downloadInput != null) {
                try {
                    downloadInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            downloadStopRequested = true;
            int retryCount = 3;
            while (retryCount > 0) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!downloadRunning) {
                    retryCount = 0;
                } else {
                    retryCount--;
                }
            }

            if (downloadThread != null) {
                downloadThread.interrupt();
            }
        }
        downloadThread = null;
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // While active is set and play is running, frames wind down: music stops, quit is
        // requested on each pass until native accepts it, then the surface is marked for re-init
        // and stopped is set.
        if (GameRenderer.active) {
            if (!GameRenderer.stopped) {
                if (musicRunning) {
                    stopMusicThread();
                }

                // Each pass asks native to quit; while it returns 0, another frame renders with
                // zero delta, so bits 1, 2, 16 and 32 can still stop or start the relay and
                // download threads.
                while (this.dispatchCommand(3, 0, 0, 0) == 0) {
                    int renderResult = this.dispatchCommand(0, 0, 0, 0);
                    if ((renderResult & 1) != 0) {
                        this.stopRelayThread();
                    }
                    
                    if ((renderResult & 2) != 0) {
                        this.startRelayThread();
                    }
                    
                    if ((renderResult & 16) != 0) {
                        this.stopDownloadThread();
                    }
                    
                    if ((renderResult & 32) != 0) {
                        this.startDownloadThread();
                    }
                }

                stopMusicThread();
                surfaceNeedsInit = true;
                GameRenderer.stopped = true;
            }

            // Reached both right after winding down and on every later frame while active stays
            // set, so nothing renders.
            if (GameRenderer.stopped) {
                return;
            }
        } 
        else if (GameRenderer.stopped) {
            // After a wind-down, the native surface state is rebuilt here rather than waiting for
            // the system to call onSurfaceCreated.
            if (surfaceNeedsInit) {
                onSurfaceCreated(null, null);
                this.surfaceChanged = true;
            }

            // Without a size from onSurfaceChanged or from the re-init above, the frame is skipped
            // and music is not started yet.
            if (!this.surfaceChanged) {
                return;
            }

            // The stop flag is cleared before the thread starts so that the thread does not exit
            // on its first check.
            if (!this.musicRunning) {
                this.musicStopRequested = false;
                this.musicThread = new Thread(new MusicPlaybackRunnable(this));
                this.musicThread.start();
            }

            GameRenderer.stopped = false;
        }

        NativeCalls.CriRun();
        // Milliseconds since the previous frame's sleep ended, so it covers render time as well as
        // any wait for the buffer swap. The first frame has no previous one and counts 0.
        long deltaTime = this.lastFrameTime == 0L ? 0L : (System.nanoTime() - this.lastFrameTime) / 1000000L;
        int deltaTimeInt = (int)deltaTime;

        long targetFrameTime;
        this.slowFrame = false;

        // With vsync the budget is 16 ms minus delta, so a delta of 10 sleeps 6 ms. Otherwise it
        // is 33 ms minus delta; a delta over 41 ms adds 8 to frameSkipCounter, 13 such frames in a
        // row (104) switch to lagging, and any frame within 41 ms resets the count.
        if (this.vsyncMode) {
            targetFrameTime = 16L - deltaTime;
        }
        else {
            // While lagging, a frame over 58 ms sets slowFrame and any frame over 33 ms resets the
            // counter to 60; after such a frame, 61 frames in a row within 33 ms leave lagging.
            if (this.lagging) {
                targetFrameTime = 33L - deltaTime;
                if (50L - deltaTime < -8L) {
                    this.slowFrame = true;
                }

                if (targetFrameTime >= 0L) {
                    if (this.frameSkipCounter > 0) {
                        this.frameSkipCounter--;
                    } else {
                        this.lagging = false;
                    }
                } else {
                    this.frameSkipCounter = 60;
                }
            } else {
                targetFrameTime = 33L - deltaTime;
                if (targetFrameTime < -8L) {
                    targetFrameTime = -8L;

                    this.frameSkipCounter = (int)(this.frameSkipCounter - targetFrameTime);
                    if (this.frameSkipCounter >= 100) {
                        this.lagging = true;
                    }
                } 
                else {
                    this.frameSkipCounter = 0;
                }
            }
        }

        // The sleep is kept between 0 and 33 ms; a negative budget means the frame is already
        // late, and then no sleep happens.
        if (targetFrameTime < 1L) {
            targetFrameTime = 0L;
        }

        if (targetFrameTime > 33L) {
            targetFrameTime = 33L;
        }

        if (targetFrameTime > 0L) {
            try {
                Thread.sleep(targetFrameTime);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.lastFrameTime = System.nanoTime();
        // Result bits: 1/2 stop/start relay, 4 vsync pacing, 8 allow exit, 16/32 stop/start
        // download. The higher bits post UI work or call the activity. Stop is always handled
        // before start.
        int renderResult = this.dispatchCommand(0, deltaTimeInt, 0, 0);
        if ((renderResult & 1) != 0) {
            this.stopRelayThread();
        }

        if ((renderResult & 2) != 0) {
            this.startRelayThread();
        }

        if ((renderResult & 4) != 0) {
            this.vsyncMode = true;
        }
        else {
            this.vsyncMode = false;
        }

        if ((renderResult & 8) != 0) {
            this.souls.allowExit = true;
        }
        else {
            this.souls.allowExit = false;
        }

        if ((renderResult & 16) != 0) {
            this.stopDownloadThread();
        }

        if ((renderResult & 32) != 0) {
            this.startDownloadThread();
        }

        if ((renderResult & 64) != 0) {
            this.souls.runOnUiThread(new ShowDialogTask(this));
        }

        if ((renderResult & 128) != 0) {
            this.souls.runOnUiThread(new ReloadTask(this));
        }

        if ((renderResult & 512) != 0) {
            this.souls.runOnUiThread(new PlayVideoRunnable(this));
        }

        if ((renderResult & 1024) != 0) {
            this.souls.runOnUiThread(new StopVideoRunnable(this));
        }

        // Bits 2048 and up call the view or activity directly on the GL thread instead of posting
        // to the UI thread.
        if ((renderResult & 2048) != 0) {
            this.souls.gameView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }

        if ((renderResult & 4096) != 0) {
            this.souls.startExpansionDownload();
        }

        if ((renderResult & 8192) != 0) {
            this.souls.forceStop();
        }

        if ((renderResult & 16384) != 0) {
            this.souls.openStorePage();
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // Native code gets the GL size first; then resizeToDrawingRect sends command 16 with the
        // view's drawing rectangle.
        NativeCalls.nativeResize(width, height);
        this.surfaceChanged = true;
        this.souls.gameView.resizeToDrawingRect();
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Clearing surfaceChanged means a resume needs a later onSurfaceChanged, unless the resume
        // path sets the flag itself after calling this.
        NativeCalls.nativeInit2();
        surfaceChanged = false;
        surfaceNeedsInit = false;
    }

}
