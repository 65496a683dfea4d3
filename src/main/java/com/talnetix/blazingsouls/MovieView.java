/*
 * Shows the game's videos in a VideoView that takes its size from outside and stops on user input.
 * setVideoSize stores a width and height that onMeasure reports unchanged. A key press or a
 * touch-down posts a runnable that stops the video and notifies native code.
 */
package com.talnetix.blazingsouls;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

public final class MovieView extends VideoView {
    private int height;
    private int width;
    final BlazingSouls souls;

    public MovieView(BlazingSouls activity, Context context) {
        super(context);
        this.height = 0;
        this.width = 0;
        this.souls = activity;
    }

    public final void setVideoSize(int w, int h) {
        this.height = h;
        this.width = w;
    }

    // Any key other than search and volume aborts the movie
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Search is consumed with no effect, volume keys go to VideoView and are reported
        // unhandled, and every other key is consumed.
        boolean handled = true;

        // Check the keys
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                super.onKeyDown(keyCode, event);
                handled = false;
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                super.onKeyDown(keyCode, event);
                handled = false;
                break;

            default:
                souls.runOnUiThread(new MovieKeyRunnable(this));
                break;
        }

        return handled;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; until setVideoSize runs, the view measures 0 by 0.
        this.setMeasuredDimension(this.width, this.height);
    }

    // Touch -> Abort
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                souls.runOnUiThread(new MovieTouchRunnable(this));
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }
}
