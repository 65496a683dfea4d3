/*
 * Posted by MovieView when a touch goes down; it stops the video through the activity, then tells
 * native code the movie has completed.
 */
package com.talnetix.blazingsouls;

import com.talnetix.NativeCalls;

final class MovieTouchRunnable implements Runnable {
    final MovieView movieView;

    MovieTouchRunnable(MovieView movieView) {
        this.movieView = movieView;
    }

    @Override
    public final void run() {
        movieView.souls.stopVideo();
        NativeCalls.nativeMovieHasCompleted();
    }
}
